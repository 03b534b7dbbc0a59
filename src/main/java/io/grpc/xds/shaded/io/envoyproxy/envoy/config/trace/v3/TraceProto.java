/*
 * Builds the descriptor for a proto file that declares no messages of its own and only imports
 * eight tracer config files from the same package. Its single static block parses the embedded
 * serialized data against those eight dependency descriptors. Each dependency's getDescriptor()
 * call loads and initializes that class first. With no message types, there are no accessor
 * tables, so getDescriptor() is the only useful entry point.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3;

public final class TraceProto {

  private TraceProto() {}

  /**
   * Adds nothing, since the body is empty, so the registry is left as passed in.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The cast picks the lite overload; without it this call would resolve to itself and recurse
   * without end.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
  /**
   * Null until the static block assigns it. Class initialization runs that block before code in
   * another class can call getDescriptor(), unless a cycle of initializers intervenes.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
      "\n!envoy/config/trace/v3/trace.proto\022\025envoy.config.trace.v" +
      "3\032#envoy/config/trace/v3/datadog.proto\032&" +
      "envoy/config/trace/v3/dynamic_ot.proto\032\'" +
      "envoy/config/trace/v3/http_tracer.proto\032%" +
      "envoy/config/trace/v3/lightstep.proto\032&en" +
      "voy/config/trace/v3/opencensus.proto\032)env" +
      "oy/config/trace/v3/opentelemetry.proto\032#e" +
      "nvoy/config/trace/v3/service.proto\032\"envo" +
      "y/config/trace/v3/zipkin.protoBy\n#io.env" +
      "oyproxy.envoy.config.trace.v3B\nTraceProto" +
      "P\001ZDgithub.com/envoyproxy/go-control-plan" +
      "e/envoy/config/trace/v3;tracev3P\000P\001P\002P\003" +
      "P\004P\005P\006P\007b\006proto3"
    };
    // The array order must follow the import order in the serialized data, from datadog through
    // zipkin, because the descriptor library checks each dependency by its position and name.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.DatadogProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.DynamicOtProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.HttpTracerProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.LightstepProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.OpencensusProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.OpentelemetryProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.ServiceProto.getDescriptor(),
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.ZipkinProto.getDescriptor(),
        });
    // Repeats the dependency lookups after the build. Each call returns an already built
    // descriptor and is discarded, so these lines only make sure every dependency class has been
    // initialized.
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.DatadogProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.DynamicOtProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.HttpTracerProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.LightstepProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.OpencensusProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.OpentelemetryProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.ServiceProto.getDescriptor();
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3.ZipkinProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}

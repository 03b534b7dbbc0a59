/*
 * Holds the descriptor for the OpenTelemetry tracing config proto file and exposes it to message
 * classes in the package. The first static block parses the embedded serialized descriptor against
 * the descriptors of its two imports. The field initializers then take the single message type and
 * build its accessor table. The last static block parses options again with the status annotation
 * registered. Callers only need getDescriptor(), because class initialization runs every step in
 * source order.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v3;

public final class OpentelemetryProto {

  private OpentelemetryProto() {}

  /**
   * Adds nothing, since the body is empty, so the registry comes back unchanged.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The cast selects the lite overload; without it the call would resolve to this same method and
   * recurse forever.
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
   * Null until the static block below assigns it. The static fields further down read it through
   * getDescriptor(), so they must stay after that block in source order, or they would see null
   * and fail.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
      "\n)envoy/config/trace/v3/opentelemetry.proto" +
      "\022\025envoy.config.trace.v3\032\'envoy/config/core/v3/grpc_service.proto" +
      "\032\035udpa/annotations/status.proto\"d\n\023OpenTelemetryConfig" +
      "\0227\n\014grpc_service\030\001 \001(\0132!.envoy.config.core.v3.GrpcService" +
      "\022\024\n\014service_name\030\002 \001(\tB\211\001\n#io.envoyproxy.envoy.config.trace.v3" +
      "B\022OpentelemetryProtoP\001ZDgithub.com/envoyproxy/go-control-plane/envoy/config/trace/v3;tracev3" +
      "\272\200\310\321\006\002\020\002b\006proto3"
    };
    // The dependency array must name the imported files' descriptors in the same order the
    // serialized data lists its imports, or building the file descriptor fails.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          io.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.GrpcServiceProto.getDescriptor(),
          io.grpc.xds.shaded.udpa.annotations.Status.getDescriptor(),
        });
  }

  /**
   * Index 0 is the first and only message type in this file, OpenTelemetryConfig.
   */
  static final com.google.protobuf.Descriptors.Descriptor
  internal_static_envoy_config_trace_v3_OpenTelemetryConfig_descriptor =
    getDescriptor().getMessageTypes().get(0);
  /**
   * The names match the message fields in declared order, grpc_service then service_name.
   * Reflection derives accessor names from them, so spelling and order must stay aligned with the
   * message.
   */
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
internal_static_envoy_config_trace_v3_OpenTelemetryConfig_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_envoy_config_trace_v3_OpenTelemetryConfig_descriptor,
        new java.lang.String[] { "GrpcService", "ServiceName", });
  static {
    // The status annotation extension is registered before internalUpdateFileDescriptor, so the
    // file's options are parsed again with that option known instead of kept as unknown fields.
    com.google.protobuf.ExtensionRegistry registry =
      com.google.protobuf.ExtensionRegistry.newInstance();
    registry.add(io.grpc.xds.shaded.udpa.annotations.Status.fileStatus);
    com.google.protobuf.Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
    // These calls only force the dependency classes to initialize, and their results are
    // discarded.
    io.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.GrpcServiceProto.getDescriptor();
    io.grpc.xds.shaded.udpa.annotations.Status.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}

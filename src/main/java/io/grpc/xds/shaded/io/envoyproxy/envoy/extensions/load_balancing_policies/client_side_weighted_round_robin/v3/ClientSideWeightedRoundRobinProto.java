/*
 * Provides the descriptor for the client-side weighted round robin load balancing config, a single
 * message whose six fields use the protobuf Duration, BoolValue and FloatValue types. The first
 * static block parses the embedded data against the Duration, wrappers and status annotation
 * descriptors. The static fields then select the message type and build its reflection accessor
 * table. The final static block parses options again with the status extension registered. All of
 * this runs during class initialization in source order, and getDescriptor() returns the finished
 * result.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.client_side_weighted_round_robin.v3;

public final class ClientSideWeightedRoundRobinProto {

  private ClientSideWeightedRoundRobinProto() {}

  /**
   * Adds nothing, since the body is empty, so the registry is returned to the caller unchanged.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The cast routes to the lite overload; dropping it would make this method call itself forever.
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
   * Assigned once by the static block below. The descriptor and accessor table fields read it
   * through getDescriptor(), so moving them above that block would leave them reading null.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
      "\nsenvoy/extensions/load_balancing_policies/client_side_weighted_round_robin/v3/client_side_weighted_round_robin.proto" +
      "\022Lenvoy.extensions.load_balancing_policies.client_side_weighted_round_robin.v3" +
      "\032\036google/protobuf/duration.proto\032\036google/protobuf/wrappers.proto" +
      "\032\035udpa/annotations/status.proto\"\375\002\n\034ClientSideWeightedRoundRobin" +
      "\022:\n\026enable_oob_load_report\030\001 \001(\0132\032.google.protobuf.BoolValue" +
      "\0227\n\024oob_reporting_period\030\002 \001(\0132\031.google.protobuf.Duration" +
      "\0222\n\017blackout_period\030\003 \001(\0132\031.google.protobuf.Duration" +
      "\022;\n\030weight_expiration_period\030\004 \001(\0132\031.google.protobuf.Duration" +
      "\0227\n\024weight_update_period\030\005 \001(\0132\031.google.protobuf.Duration" +
      "\022>\n\031error_utilization_penalty\030\006 \001(\0132\033.google.protobuf.FloatValue" +
      "B\242\002\nZio.envoyproxy.envoy.extensions.load_balancing_policies.client_side_weighted_round_robin.v3" +
      "B!ClientSideWeightedRoundRobinProtoP\001Z\226\001github.com/envoyproxy/go-control-plane/envoy/extensions/load_balancing_policies/client_side_weighted_round_robin/v3;client_side_weighted_round_robinv3" +
      "\272\200\310\321\006\002\020\002b\006proto3"
    };
    // Dependencies are passed in the same order as the imports in the serialized data: Duration,
    // then wrappers, then the status annotation. A mismatch in count or order makes the build
    // fail.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.DurationProto.getDescriptor(),
          com.google.protobuf.WrappersProto.getDescriptor(),
          io.grpc.xds.shaded.udpa.annotations.Status.getDescriptor(),
        });
  }

  /**
   * Index 0 is the only message type in the file, ClientSideWeightedRoundRobin.
   */
  static final com.google.protobuf.Descriptors.Descriptor
  internal_static_envoy_extensions_load_balancing_policies_client_side_weighted_round_robin_v3_ClientSideWeightedRoundRobin_descriptor =
    getDescriptor().getMessageTypes().get(0);
  /**
   * Six names, one per field in declared order. For example, the fourth entry,
   * WeightExpirationPeriod, pairs with weight_expiration_period. Reordering or misspelling an
   * entry breaks reflective access to that field.
   */
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
internal_static_envoy_extensions_load_balancing_policies_client_side_weighted_round_robin_v3_ClientSideWeightedRoundRobin_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_envoy_extensions_load_balancing_policies_client_side_weighted_round_robin_v3_ClientSideWeightedRoundRobin_descriptor,
        new java.lang.String[] { "EnableOobLoadReport", "OobReportingPeriod", "BlackoutPeriod", "WeightExpirationPeriod", "WeightUpdatePeriod", "ErrorUtilizationPenalty", });
  static {
    // Registers the status annotation extension so that internalUpdateFileDescriptor can parse the
    // file options with that option recognized, rather than leaving it as unknown fields.
    com.google.protobuf.ExtensionRegistry registry =
      com.google.protobuf.ExtensionRegistry.newInstance();
    registry.add(io.grpc.xds.shaded.udpa.annotations.Status.fileStatus);
    com.google.protobuf.Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
    // These calls only ensure the dependency classes are initialized, and the returned descriptors
    // are ignored.
    com.google.protobuf.DurationProto.getDescriptor();
    com.google.protobuf.WrappersProto.getDescriptor();
    io.grpc.xds.shaded.udpa.annotations.Status.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}

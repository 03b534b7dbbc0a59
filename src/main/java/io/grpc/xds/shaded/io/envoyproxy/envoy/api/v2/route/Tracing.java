/*
 * Holds one immutable protocol-buffer message with three optional FractionalPercent sampling
 * values (fields 1 to 3) and an ordered list of CustomTag entries (field 4), together with the
 * mutable Builder that produces it. Bytes reach PARSER, which feeds them to
 * Builder.mergeFrom(CodedInputStream); buildPartial then copies the builder's state into a new
 * Tracing, and writeTo and getSerializedSize turn it back into bytes. Presence of the three
 * singular fields is kept as bits 0x1, 0x2 and 0x4 of bitField0_. The Builder also uses bit 0x8 to
 * mark that its tag list is a private mutable copy. For each field the Builder holds either a
 * plain value or a lazily created field builder; once the field builder exists, reads and writes
 * go through it and the plain value is null. Size and hash are cached, which holds because a built
 * message is never changed afterwards.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import io.grpc.xds.shaded.io.envoyproxy.envoy.type.FractionalPercent;
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.FractionalPercentOrBuilder;
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.tracing.v2.CustomTag;
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.tracing.v2.CustomTagOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code envoy.api.v2.route.Tracing}
 */
public final class Tracing extends GeneratedMessageV3 implements TracingOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use Tracing.newBuilder() to construct.
  private Tracing(GeneratedMessageV3.Builder<?> builder) {
    // Every field keeps its default here; Builder.buildPartial assigns the fields directly after
    // this constructor returns.
    super(builder);
  }
  private Tracing() {
    // The tag list starts as the shared immutable empty list, so list getters never see null,
    // while the singular fields stay null and their getters substitute the default instance.
    customTags_ = java.util.Collections.emptyList();
  }

  /**
   * Reflection hook used by the base class to get a fresh empty instance; the parameter exists
   * only to set this signature apart.
   */
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new Tracing();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return RouteComponentsProto.internal_static_envoy_api_v2_route_Tracing_descriptor;
  }

  /**
   * The accessor table is bound to this class and its Builder on the first call, then reused for
   * reflective field access.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RouteComponentsProto.internal_static_envoy_api_v2_route_Tracing_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Tracing.class, Tracing.Builder.class);
  }

  /**
   * Presence bits for the message: 0x1 client_sampling, 0x2 random_sampling, 0x4 overall_sampling.
   * Only Builder.buildPartial0 sets them. The repeated field has no bit here; an empty list counts
   * as absent.
   */
  private int bitField0_;
  public static final int CLIENT_SAMPLING_FIELD_NUMBER = 1;
  /**
   * Null while the field is unset; it may also hold a value equal to the default instance while
   * still counted as set.
   */
  private FractionalPercent clientSampling_;
  /**
   * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
   *
   * @return Whether the clientSampling field is set.
   */
  @Override
  public boolean hasClientSampling() {
    // Presence comes from the bit, not from whether the field is null, so a field explicitly set
    // to an all-default value still reports true.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
   *
   * @return The clientSampling.
   */
  @Override
  public FractionalPercent getClientSampling() {
    // Never returns null: an unset field reads as the FractionalPercent default instance, so
    // callers need hasClientSampling to tell unset apart from set-to-defaults.
    return clientSampling_ == null ? FractionalPercent.getDefaultInstance() : clientSampling_;
  }
  /**
   * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
   */
  @Override
  public FractionalPercentOrBuilder getClientSamplingOrBuilder() {
    // Returns the same object as getClientSampling, typed as the read-only interface.
    return clientSampling_ == null ? FractionalPercent.getDefaultInstance() : clientSampling_;
  }

  public static final int RANDOM_SAMPLING_FIELD_NUMBER = 2;
  /**
   * Field 2, presence bit 0x2; same null-means-unset convention as clientSampling_.
   */
  private FractionalPercent randomSampling_;
  /**
   * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
   *
   * @return Whether the randomSampling field is set.
   */
  @Override
  public boolean hasRandomSampling() {
    // Reads bit 0x2 only.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
   *
   * @return The randomSampling.
   */
  @Override
  public FractionalPercent getRandomSampling() {
    return randomSampling_ == null ? FractionalPercent.getDefaultInstance() : randomSampling_;
  }
  /**
   * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
   */
  @Override
  public FractionalPercentOrBuilder getRandomSamplingOrBuilder() {
    return randomSampling_ == null ? FractionalPercent.getDefaultInstance() : randomSampling_;
  }

  public static final int OVERALL_SAMPLING_FIELD_NUMBER = 3;
  /**
   * Field 3, presence bit 0x4; null while unset.
   */
  private FractionalPercent overallSampling_;
  /**
   * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
   *
   * @return Whether the overallSampling field is set.
   */
  @Override
  public boolean hasOverallSampling() {
    // Reads bit 0x4 only.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
   *
   * @return The overallSampling.
   */
  @Override
  public FractionalPercent getOverallSampling() {
    return overallSampling_ == null ? FractionalPercent.getDefaultInstance() : overallSampling_;
  }
  /**
   * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
   */
  @Override
  public FractionalPercentOrBuilder getOverallSamplingOrBuilder() {
    return overallSampling_ == null ? FractionalPercent.getDefaultInstance() : overallSampling_;
  }

  public static final int CUSTOM_TAGS_FIELD_NUMBER = 4;
  /**
   * In a built message this list is never modified; buildPartialRepeatedFields hands over either
   * an unmodifiable wrapper, an already immutable list, or the list built by the repeated field
   * builder.
   */
  @SuppressWarnings("serial")
  private List<CustomTag> customTags_;
  /**
   * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
   */
  @Override
  public List<CustomTag> getCustomTagsList() {
    // Returned as is, without a copy; callers cannot change it because it arrives here already
    // immutable.
    return customTags_;
  }
  /**
   * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
   */
  @Override
  public List<? extends CustomTagOrBuilder> getCustomTagsOrBuilderList() {
    return customTags_;
  }
  /**
   * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
   */
  @Override
  public int getCustomTagsCount() {
    return customTags_.size();
  }
  /**
   * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
   */
  @Override
  public CustomTag getCustomTags(int index) {
    // Follows the List contract: an index outside 0 to count minus 1 throws
    // IndexOutOfBoundsException.
    return customTags_.get(index);
  }
  /**
   * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
   */
  @Override
  public CustomTagOrBuilder getCustomTagsOrBuilder(
      int index) {
    return customTags_.get(index);
  }

  /**
   * Cache of the initialization check: -1 not yet computed, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required and no nested message is checked, so the first call stores 1 and every
    // later call returns true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order and only when their presence bit is set;
    // an unset field writes nothing even though its getter returns a default instance.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getClientSampling());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getRandomSampling());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getOverallSampling());
    }
    // Each tag is a separate length-delimited record under field 4, in list order; an empty list
    // writes nothing.
    for (int i = 0; i < customTags_.size(); i++) {
      output.writeMessage(4, customTags_.get(i));
    }
    // Fields this type does not know, kept from parsing, are written after the known ones so a
    // parse-then-write round trip keeps them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; caching works because the message cannot
    // change after it is built.
    int size = memoizedSize;
    if (size != -1) return size;

    // Must count exactly what writeTo writes; if the two differ, length prefixes computed by an
    // enclosing message would not match the bytes written.
    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getClientSampling());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getRandomSampling());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getOverallSampling());
    }
    for (int i = 0; i < customTags_.size(); i++) {
      // The size includes the tag and the length prefix: a tag whose body is 5 bytes costs 1 byte
      // for tag 34, 1 byte for the length 5 and 5 body bytes, 7 in all.
      size += CodedOutputStream.computeMessageSize(4, customTags_.get(i));
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Same reference needs no field comparison.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Tracing)) {
      // Objects of other types are left to the superclass comparison.
      return super.equals(obj);
    }
    Tracing other = (Tracing) obj;

    // Presence must match before values are compared, so an unset field and a field set to an
    // all-default value make two messages unequal.
    if (hasClientSampling() != other.hasClientSampling()) return false;
    if (hasClientSampling()) {
      if (!getClientSampling()
          .equals(other.getClientSampling())) return false;
    }
    if (hasRandomSampling() != other.hasRandomSampling()) return false;
    if (hasRandomSampling()) {
      if (!getRandomSampling()
          .equals(other.getRandomSampling())) return false;
    }
    if (hasOverallSampling() != other.hasOverallSampling()) return false;
    if (hasOverallSampling()) {
      if (!getOverallSampling()
          .equals(other.getOverallSampling())) return false;
    }
    // List equality is element by element and order-sensitive: the same tags in a different order
    // are not equal.
    if (!getCustomTagsList()
        .equals(other.getCustomTagsList())) return false;
    // Unknown fields take part, so messages with equal known fields but different unrecognized
    // bytes are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed; a hash that happens to come out as 0 is simply recomputed on
    // each call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor, then mixes in each present field's number and value with
    // different multipliers, so the same value in different fields gives different hashes; only
    // present fields and a non-empty list contribute, matching equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasClientSampling()) {
      hash = (37 * hash) + CLIENT_SAMPLING_FIELD_NUMBER;
      hash = (53 * hash) + getClientSampling().hashCode();
    }
    if (hasRandomSampling()) {
      hash = (37 * hash) + RANDOM_SAMPLING_FIELD_NUMBER;
      hash = (53 * hash) + getRandomSampling().hashCode();
    }
    if (hasOverallSampling()) {
      hash = (37 * hash) + OVERALL_SAMPLING_FIELD_NUMBER;
      hash = (53 * hash) + getOverallSampling().hashCode();
    }
    if (getCustomTagsCount() > 0) {
      hash = (37 * hash) + CUSTOM_TAGS_FIELD_NUMBER;
      hash = (53 * hash) + getCustomTagsList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; the array, ByteBuffer and ByteString forms
   * report bad data as InvalidProtocolBufferException.
   */
  public static Tracing parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Tracing parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Tracing parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Tracing parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Tracing parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Tracing parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream forms go through parseWithIOException so that an I/O failure of the stream surfaces
   * as IOException rather than wrapped in a parse error.
   */
  public static Tracing parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static Tracing parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * follow one another on one stream.
   */
  public static Tracing parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static Tracing parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from an existing CodedInputStream, leaving its position after the consumed message.
   */
  public static Tracing parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static Tracing parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which takes the fast path in toBuilder and gives an empty
   * Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Tracing prototype) {
    // The prototype's fields are merged, not assigned, following the rules of
    // Builder.mergeFrom(Tracing).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent is used when this message is edited inside an enclosing builder, so
    // changes here are reported up to that parent.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code envoy.api.v2.route.Tracing}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      TracingOrBuilder {
    /**
     * Mutable counterpart of Tracing; the same descriptor serves both classes.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RouteComponentsProto.internal_static_envoy_api_v2_route_Tracing_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RouteComponentsProto.internal_static_envoy_api_v2_route_Tracing_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Tracing.class, Tracing.Builder.class);
    }

    // Construct using Tracing.newBuilder()
    private Builder() {
      // When the class-wide alwaysUseFieldBuilders flag is set, all field builders are created at
      // once so every access goes through them; otherwise each is created only on first need.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (Tracing.alwaysUseFieldBuilders) {
        getClientSamplingFieldBuilder();
        getRandomSamplingFieldBuilder();
        getOverallSamplingFieldBuilder();
        getCustomTagsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Besides resetting the plain values, each single-field builder is disposed and dropped so
      // it is detached from this builder, and the next access starts again from the plain-value
      // path.
      super.clear();
      bitField0_ = 0;
      clientSampling_ = null;
      if (clientSamplingBuilder_ != null) {
        clientSamplingBuilder_.dispose();
        clientSamplingBuilder_ = null;
      }
      randomSampling_ = null;
      if (randomSamplingBuilder_ != null) {
        randomSamplingBuilder_.dispose();
        randomSamplingBuilder_ = null;
      }
      overallSampling_ = null;
      if (overallSamplingBuilder_ != null) {
        overallSamplingBuilder_.dispose();
        overallSamplingBuilder_ = null;
      }
      // A tag list builder that already exists is kept but emptied, and customTags_ stays null
      // because only one of the two may hold the list.
      if (customTagsBuilder_ == null) {
        customTags_ = java.util.Collections.emptyList();
      } else {
        customTags_ = null;
        customTagsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RouteComponentsProto.internal_static_envoy_api_v2_route_Tracing_descriptor;
    }

    @Override
    public Tracing getDefaultInstanceForType() {
      return Tracing.getDefaultInstance();
    }

    @Override
    public Tracing build() {
      // No field is required, so the isInitialized check always passes and build returns the same
      // result as buildPartial.
      Tracing result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Tracing buildPartial() {
      // The constructor takes over the unknown fields; the known fields are copied just below.
      Tracing result = new Tracing(this);
      // The repeated field goes first because it clears bit 0x8, so the test on the next line sees
      // only the singular presence bits.
      buildPartialRepeatedFields(result);
      // With no singular bit set there is nothing to copy and the message keeps its null fields
      // and zero bits.
      if (bitField0_ != 0) { buildPartial0(result); }
      // Records that a message was produced, so a later edit reports a change again to any parent
      // builder.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(Tracing result) {
      if (customTagsBuilder_ == null) {
        // If the builder owns a mutable copy, it is wrapped as unmodifiable and ownership is given
        // up; a later edit here then copies again instead of changing a list the built message now
        // shares. Example: add two tags, build, add a third: the third call copies the two into a
        // new ArrayList, so the built message still has two.
        if (((bitField0_ & 0x00000008) != 0)) {
          customTags_ = java.util.Collections.unmodifiableList(customTags_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        // With bit 0x8 clear the list is already immutable (the shared empty list or a list
        // adopted from another message), so it is shared as is.
        result.customTags_ = customTags_;
      } else {
        // With a list builder in use, the list is built from it instead, since customTags_ is null
        // in that mode.
        result.customTags_ = customTagsBuilder_.build();
      }
    }

    private void buildPartial0(Tracing result) {
      // Bits are gathered in a local mask and ORed into the result at the end; the result's bits
      // start at zero.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // When a field builder exists it holds the value, because the plain field was set to null
        // when the builder was created.
        result.clientSampling_ = clientSamplingBuilder_ == null
            ? clientSampling_
            : clientSamplingBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.randomSampling_ = randomSamplingBuilder_ == null
            ? randomSampling_
            : randomSamplingBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.overallSampling_ = overallSamplingBuilder_ == null
            ? overallSampling_
            : overallSamplingBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A Tracing takes the typed fast path below; any other message goes through the superclass's
      // reflective merge, which requires a matching descriptor.
      if (other instanceof Tracing) {
        return mergeFrom((Tracing)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Tracing other) {
      // The identity check skips the default instance, including the change notification; an empty
      // Tracing that is a different object goes the full path with the same effect on the fields.
      if (other == Tracing.getDefaultInstance()) return this;
      // Set singular fields are merged into the existing values rather than replacing them; fields
      // unset in other are left untouched.
      if (other.hasClientSampling()) {
        mergeClientSampling(other.getClientSampling());
      }
      if (other.hasRandomSampling()) {
        mergeRandomSampling(other.getRandomSampling());
      }
      if (other.hasOverallSampling()) {
        mergeOverallSampling(other.getOverallSampling());
      }
      if (customTagsBuilder_ == null) {
        if (!other.customTags_.isEmpty()) {
          // When this list is empty, other's immutable list is adopted without a copy and
          // ownership is dropped, so the next edit copies it first.
          if (customTags_.isEmpty()) {
            customTags_ = other.customTags_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            // Otherwise the copy-on-write step runs and other's tags are appended after the
            // existing ones, keeping both orders.
            ensureCustomTagsIsMutable();
            customTags_.addAll(other.customTags_);
          }
          onChanged();
        }
      } else {
        if (!other.customTags_.isEmpty()) {
          // An empty list builder is discarded and other's list adopted directly; the builder is
          // recreated only under alwaysUseFieldBuilders.
          if (customTagsBuilder_.isEmpty()) {
            customTagsBuilder_.dispose();
            customTagsBuilder_ = null;
            customTags_ = other.customTags_;
            bitField0_ = (bitField0_ & ~0x00000008);
            customTagsBuilder_ =
              Tracing.alwaysUseFieldBuilders ?
                 getCustomTagsFieldBuilder() : null;
          } else {
            customTagsBuilder_.addAllMessages(other.customTags_);
          }
        }
      }
      // Unknown fields are merged with this builder's, not replaced.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    /**
     * No field is required, so a builder is always ready to build.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any byte is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input; otherwise the tag is the field number shifted
          // left by 3 plus the wire type, so field 1 as a length-delimited message gives 1 times 8
          // plus 2 = 10, and fields 2, 3 and 4 give 18, 26 and 34.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // The bytes are read into the field's nested builder, so a second occurrence of
              // field 1 merges into the first instead of replacing it; this also creates the field
              // builder as a side effect.
              input.readMessage(
                  getClientSamplingFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  getRandomSamplingFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  getOverallSamplingFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              // Each record with tag 34 becomes one new element, appended in wire order.
              CustomTag m =
                  input.readMessage(
                      CustomTag.parser(),
                      extensionRegistry);
              if (customTagsBuilder_ == null) {
                ensureCustomTagsIsMutable();
                customTags_.add(m);
              } else {
                customTagsBuilder_.addMessage(m);
              }
              break;
            } // case 34
            default: {
              // Unrecognized tags are stored as unknown fields; parseUnknownField returns false on
              // an end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the underlying stream, that original
        // exception is thrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error stay in the builder and
        // their change is reported; PARSER uses that partial state as the unfinished message.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bits 0x1 to 0x4 mirror the message's presence bits; 0x8 means customTags_ is an ArrayList
     * owned by this builder and may be changed in place.
     */
    private int bitField0_;

    /**
     * Holds the value only while clientSamplingBuilder_ is null; once that builder is created this
     * is set to null.
     */
    private FractionalPercent clientSampling_;
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder> clientSamplingBuilder_;
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     *
     * @return Whether the clientSampling field is set.
     */
    public boolean hasClientSampling() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     *
     * @return The clientSampling.
     */
    public FractionalPercent getClientSampling() {
      // Reads from whichever of the two holders is active; an unset plain field reads as the
      // default instance.
      if (clientSamplingBuilder_ == null) {
        return clientSampling_ == null ? FractionalPercent.getDefaultInstance() : clientSampling_;
      } else {
        return clientSamplingBuilder_.getMessage();
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public Builder setClientSampling(FractionalPercent value) {
      // The null check is made here only on the plain path; on the field-builder path the value is
      // passed straight to setMessage.
      if (clientSamplingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        clientSampling_ = value;
      } else {
        clientSamplingBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public Builder setClientSampling(
        FractionalPercent.Builder builderForValue) {
      if (clientSamplingBuilder_ == null) {
        // The builder is built once here; later edits to builderForValue do not reach this field.
        clientSampling_ = builderForValue.build();
      } else {
        clientSamplingBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public Builder mergeClientSampling(FractionalPercent value) {
      if (clientSamplingBuilder_ == null) {
        // Merging field by field happens only when a real, non-default value is already present,
        // and it goes through getClientSamplingBuilder, which creates the field builder; otherwise
        // merging into nothing equals replacing, so the value is stored directly.
        if (((bitField0_ & 0x00000001) != 0)
          && clientSampling_ != null
          && clientSampling_ != FractionalPercent.getDefaultInstance()) {
          getClientSamplingBuilder().mergeFrom(value);
        } else {
          clientSampling_ = value;
        }
      } else {
        clientSamplingBuilder_.mergeFrom(value);
      }
      // clientSampling_ is non-null only on the plain path, so the bit is set and a change
      // reported here only in that case; the merge-into-existing path already set the bit inside
      // getClientSamplingBuilder.
      if (clientSampling_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public Builder clearClientSampling() {
      // Clearing also disposes the field builder, so the next access starts again from the
      // plain-value path.
      bitField0_ = (bitField0_ & ~0x00000001);
      clientSampling_ = null;
      if (clientSamplingBuilder_ != null) {
        clientSamplingBuilder_.dispose();
        clientSamplingBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public FractionalPercent.Builder getClientSamplingBuilder() {
      // Asking for the nested builder marks the field present even if nothing is changed on it:
      // calling this alone and then building writes field 1 as an empty message, 2 bytes (tag 10,
      // length 0).
      bitField0_ |= 0x00000001;
      onChanged();
      return getClientSamplingFieldBuilder().getBuilder();
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    public FractionalPercentOrBuilder getClientSamplingOrBuilder() {
      // Gives a read view without creating a field builder.
      if (clientSamplingBuilder_ != null) {
        return clientSamplingBuilder_.getMessageOrBuilder();
      } else {
        return clientSampling_ == null ?
            FractionalPercent.getDefaultInstance() : clientSampling_;
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent client_sampling = 1;</code>
     */
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder>
        getClientSamplingFieldBuilder() {
      if (clientSamplingBuilder_ == null) {
        // The field builder starts from the current value (the default instance if unset), reports
        // to this builder's parent hook and takes over this builder's clean state.
        clientSamplingBuilder_ = new SingleFieldBuilderV3<>(
            getClientSampling(),
            getParentForChildren(),
            isClean());
        // The plain field is dropped so the value has only one holder from now on.
        clientSampling_ = null;
      }
      return clientSamplingBuilder_;
    }

    /**
     * Plain holder for field 2, used only while randomSamplingBuilder_ is null.
     */
    private FractionalPercent randomSampling_;
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder> randomSamplingBuilder_;
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     *
     * @return Whether the randomSampling field is set.
     */
    public boolean hasRandomSampling() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     *
     * @return The randomSampling.
     */
    public FractionalPercent getRandomSampling() {
      if (randomSamplingBuilder_ == null) {
        return randomSampling_ == null ? FractionalPercent.getDefaultInstance() : randomSampling_;
      } else {
        return randomSamplingBuilder_.getMessage();
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public Builder setRandomSampling(FractionalPercent value) {
      if (randomSamplingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        randomSampling_ = value;
      } else {
        randomSamplingBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public Builder setRandomSampling(
        FractionalPercent.Builder builderForValue) {
      if (randomSamplingBuilder_ == null) {
        randomSampling_ = builderForValue.build();
      } else {
        randomSamplingBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public Builder mergeRandomSampling(FractionalPercent value) {
      if (randomSamplingBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)
          && randomSampling_ != null
          && randomSampling_ != FractionalPercent.getDefaultInstance()) {
          // Merging into an existing non-default value goes through getRandomSamplingBuilder,
          // which also sets bit 0x2; otherwise the value replaces the field.
          getRandomSamplingBuilder().mergeFrom(value);
        } else {
          randomSampling_ = value;
        }
      } else {
        randomSamplingBuilder_.mergeFrom(value);
      }
      if (randomSampling_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public Builder clearRandomSampling() {
      bitField0_ = (bitField0_ & ~0x00000002);
      randomSampling_ = null;
      if (randomSamplingBuilder_ != null) {
        randomSamplingBuilder_.dispose();
        randomSamplingBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public FractionalPercent.Builder getRandomSamplingBuilder() {
      // Marks field 2 present as soon as the nested builder is requested, before any edit.
      bitField0_ |= 0x00000002;
      onChanged();
      return getRandomSamplingFieldBuilder().getBuilder();
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    public FractionalPercentOrBuilder getRandomSamplingOrBuilder() {
      if (randomSamplingBuilder_ != null) {
        return randomSamplingBuilder_.getMessageOrBuilder();
      } else {
        return randomSampling_ == null ?
            FractionalPercent.getDefaultInstance() : randomSampling_;
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent random_sampling = 2;</code>
     */
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder>
        getRandomSamplingFieldBuilder() {
      if (randomSamplingBuilder_ == null) {
        // Created from the current value or the default; the plain field is nulled right after, so
        // reads switch to this builder.
        randomSamplingBuilder_ = new SingleFieldBuilderV3<>(
            getRandomSampling(),
            getParentForChildren(),
            isClean());
        randomSampling_ = null;
      }
      return randomSamplingBuilder_;
    }

    /**
     * Plain holder for field 3, used only while overallSamplingBuilder_ is null.
     */
    private FractionalPercent overallSampling_;
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder> overallSamplingBuilder_;
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     *
     * @return Whether the overallSampling field is set.
     */
    public boolean hasOverallSampling() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     *
     * @return The overallSampling.
     */
    public FractionalPercent getOverallSampling() {
      if (overallSamplingBuilder_ == null) {
        return overallSampling_ == null ? FractionalPercent.getDefaultInstance() : overallSampling_;
      } else {
        return overallSamplingBuilder_.getMessage();
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public Builder setOverallSampling(FractionalPercent value) {
      if (overallSamplingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        overallSampling_ = value;
      } else {
        overallSamplingBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public Builder setOverallSampling(
        FractionalPercent.Builder builderForValue) {
      if (overallSamplingBuilder_ == null) {
        overallSampling_ = builderForValue.build();
      } else {
        overallSamplingBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public Builder mergeOverallSampling(FractionalPercent value) {
      if (overallSamplingBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)
          && overallSampling_ != null
          && overallSampling_ != FractionalPercent.getDefaultInstance()) {
          // Merging into an existing non-default value goes through getOverallSamplingBuilder,
          // which also sets bit 0x4; otherwise the value replaces the field.
          getOverallSamplingBuilder().mergeFrom(value);
        } else {
          overallSampling_ = value;
        }
      } else {
        overallSamplingBuilder_.mergeFrom(value);
      }
      if (overallSampling_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public Builder clearOverallSampling() {
      bitField0_ = (bitField0_ & ~0x00000004);
      overallSampling_ = null;
      if (overallSamplingBuilder_ != null) {
        overallSamplingBuilder_.dispose();
        overallSamplingBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public FractionalPercent.Builder getOverallSamplingBuilder() {
      // Marks field 3 present as soon as the nested builder is requested; a build then writes an
      // empty message under tag 26 if nothing else is set.
      bitField0_ |= 0x00000004;
      onChanged();
      return getOverallSamplingFieldBuilder().getBuilder();
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    public FractionalPercentOrBuilder getOverallSamplingOrBuilder() {
      if (overallSamplingBuilder_ != null) {
        return overallSamplingBuilder_.getMessageOrBuilder();
      } else {
        return overallSampling_ == null ?
            FractionalPercent.getDefaultInstance() : overallSampling_;
      }
    }
    /**
     * <code>.envoy.type.FractionalPercent overall_sampling = 3;</code>
     */
    private SingleFieldBuilderV3<
        FractionalPercent, FractionalPercent.Builder, FractionalPercentOrBuilder>
        getOverallSamplingFieldBuilder() {
      if (overallSamplingBuilder_ == null) {
        // Same one-holder switch as the other two singular fields: build the field builder from
        // the current value, then null the plain field.
        overallSamplingBuilder_ = new SingleFieldBuilderV3<>(
            getOverallSampling(),
            getParentForChildren(),
            isClean());
        overallSampling_ = null;
      }
      return overallSamplingBuilder_;
    }

    /**
     * Starts as the shared immutable empty list with bit 0x8 clear, meaning this builder does not
     * own it and must copy before changing it.
     */
    private List<CustomTag> customTags_ =
      java.util.Collections.emptyList();
    private void ensureCustomTagsIsMutable() {
      // Copy-on-write: the first change copies the current elements into a new ArrayList and sets
      // bit 0x8; later changes mutate that copy in place until buildPartial hands it over and
      // clears the bit.
      if (!((bitField0_ & 0x00000008) != 0)) {
        customTags_ = new ArrayList<CustomTag>(customTags_);
        bitField0_ |= 0x00000008;
      }
    }

    /**
     * Once created, customTags_ is null and every list operation goes through this builder.
     */
    private RepeatedFieldBuilderV3<
        CustomTag, CustomTag.Builder, CustomTagOrBuilder> customTagsBuilder_;

    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public List<CustomTag> getCustomTagsList() {
      if (customTagsBuilder_ == null) {
        // An unmodifiable view of the current list: changes made in place to an owned list show
        // through it, but an edit that first makes a fresh copy does not.
        return java.util.Collections.unmodifiableList(customTags_);
      } else {
        return customTagsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public int getCustomTagsCount() {
      if (customTagsBuilder_ == null) {
        return customTags_.size();
      } else {
        return customTagsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public CustomTag getCustomTags(int index) {
      if (customTagsBuilder_ == null) {
        return customTags_.get(index);
      } else {
        return customTagsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder setCustomTags(
        int index, CustomTag value) {
      if (customTagsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomTagsIsMutable();
        // set replaces an existing element, so the index must be between 0 and size minus 1; the
        // add-at-index overloads below also accept size, which appends.
        customTags_.set(index, value);
        onChanged();
      } else {
        customTagsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder setCustomTags(
        int index, CustomTag.Builder builderForValue) {
      if (customTagsBuilder_ == null) {
        ensureCustomTagsIsMutable();
        customTags_.set(index, builderForValue.build());
        onChanged();
      } else {
        customTagsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder addCustomTags(CustomTag value) {
      if (customTagsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomTagsIsMutable();
        customTags_.add(value);
        onChanged();
      } else {
        customTagsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder addCustomTags(
        int index, CustomTag value) {
      if (customTagsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomTagsIsMutable();
        customTags_.add(index, value);
        onChanged();
      } else {
        customTagsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder addCustomTags(
        CustomTag.Builder builderForValue) {
      if (customTagsBuilder_ == null) {
        ensureCustomTagsIsMutable();
        customTags_.add(builderForValue.build());
        onChanged();
      } else {
        customTagsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder addCustomTags(
        int index, CustomTag.Builder builderForValue) {
      if (customTagsBuilder_ == null) {
        ensureCustomTagsIsMutable();
        customTags_.add(index, builderForValue.build());
        onChanged();
      } else {
        customTagsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder addAllCustomTags(
        Iterable<? extends CustomTag> values) {
      if (customTagsBuilder_ == null) {
        ensureCustomTagsIsMutable();
        // The library helper appends the values in iteration order and checks the elements for
        // null.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, customTags_);
        onChanged();
      } else {
        customTagsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder clearCustomTags() {
      if (customTagsBuilder_ == null) {
        // The plain path goes back to the shared empty list and gives up ownership, so no copy is
        // made.
        customTags_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        customTagsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public Builder removeCustomTags(int index) {
      if (customTagsBuilder_ == null) {
        ensureCustomTagsIsMutable();
        customTags_.remove(index);
        onChanged();
      } else {
        customTagsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public CustomTag.Builder getCustomTagsBuilder(
        int index) {
      // Getting an element builder switches the field to list-builder mode for the rest of this
      // builder's life, until clear-style calls that keep the builder but empty it.
      return getCustomTagsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public CustomTagOrBuilder getCustomTagsOrBuilder(
        int index) {
      if (customTagsBuilder_ == null) {
        return customTags_.get(index);
      } else {
        return customTagsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public List<? extends CustomTagOrBuilder>
         getCustomTagsOrBuilderList() {
      if (customTagsBuilder_ != null) {
        return customTagsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(customTags_);
      }
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public CustomTag.Builder addCustomTagsBuilder() {
      // Appends a new element starting from the default CustomTag and returns its builder; edits
      // to it show up in the next build.
      return getCustomTagsFieldBuilder().addBuilder(
          CustomTag.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public CustomTag.Builder addCustomTagsBuilder(
        int index) {
      return getCustomTagsFieldBuilder().addBuilder(
          index, CustomTag.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.type.tracing.v2.CustomTag custom_tags = 4;</code>
     */
    public List<CustomTag.Builder>
         getCustomTagsBuilderList() {
      return getCustomTagsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        CustomTag, CustomTag.Builder, CustomTagOrBuilder>
        getCustomTagsFieldBuilder() {
      if (customTagsBuilder_ == null) {
        // The list builder is handed the current list and whether this builder owns it (bit 0x8),
        // so it knows whether it may change that list in place or must copy it first.
        customTagsBuilder_ = new RepeatedFieldBuilderV3<>(
                customTags_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        // The plain list is dropped so the list has only one holder from now on.
        customTags_ = null;
      }
      return customTagsBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Delegates to the base builder; it is declared final so it cannot be overridden further.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * One shared empty message: newBuilder starts from it, and toBuilder and mergeFrom recognise it
   * by identity.
   */
  private static final Tracing DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Tracing();
  }

  public static Tracing getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Tracing>
      PARSER = new AbstractParser<Tracing>() {
    @Override
    public Tracing parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a fresh builder; buildPartial does not check initialization, so whatever
      // was read is returned or attached to the error.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The exception carries the fields parsed before the failure as its unfinished message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // An initialization failure is turned into the same InvalidProtocolBufferException type so
        // callers handle one kind of error.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped, again carrying the partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<Tracing> parser() {
    // The parser holds no state between calls, so one instance serves every caller.
    return PARSER;
  }

  @Override
  public Parser<Tracing> getParserForType() {
    return PARSER;
  }

  @Override
  public Tracing getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}

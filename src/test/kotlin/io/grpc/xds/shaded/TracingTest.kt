/*
 * Checks that a shaded Envoy Tracing message with two sampling percentages and a custom tag
 * survives protobuf serialization and parsing unchanged.
 */
package io.grpc.xds.shaded

import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.Tracing
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.FractionalPercent
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.tracing.v2.CustomTag
import org.junit.Assert.assertEquals
import org.junit.Test

class TracingTest {
    @Test
    fun roundTripsThroughBytes() {
        val tracing = Tracing.newBuilder()
            .setClientSampling(FractionalPercent.newBuilder().setNumerator(25))
            .setRandomSampling(FractionalPercent.newBuilder().setNumerator(5)
                .setDenominator(FractionalPercent.DenominatorType.TEN_THOUSAND))
            .addCustomTags(CustomTag.newBuilder().setTag("ielts"))
            .build()
        val parsed = Tracing.parseFrom(tracing.toByteArray())
        // Generated messages compare by field values, so equality shows no field was lost.
        assertEquals(tracing, parsed)
        assertEquals(5, parsed.randomSampling.numerator)
        assertEquals("ielts", parsed.getCustomTags(0).tag)
    }
}

package com.talvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each lambda once, so every composition reuses the same instance instead of allocating a
 * new one on each recomposition.
 */
internal object LeadDetailScreenSingletons {
    /**
     * The first argument is this lambda's Compose group key, so keep each one distinct and
     * unchanged. false turns off invalidation tracking, which fits only if the body reads no
     * outside state. The Int parameter is Compose's changed-flags mask.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-2109908632, false, `ComposableSingletons$LeadDetailScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Field numbers do not follow the suffix of the class they wrap: lambda_2 wraps $12 and
     * lambda_10 wraps $2. Find a lambda by its class, not its index.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1889029705, false, `ComposableSingletons$LeadDetailScreenKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(237481222, false, `ComposableSingletons$LeadDetailScreenKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1988264657, false, `ComposableSingletons$LeadDetailScreenKt$15`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(2144764881, false, `ComposableSingletons$LeadDetailScreenKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-604571001, false, `ComposableSingletons$LeadDetailScreenKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(1303627907, false, `ComposableSingletons$LeadDetailScreenKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This takes a RowScope receiver, so it fits slots whose content is laid out in a Row. The
     * other fields are composables with no parameters.
     */
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1832689877, false, `ComposableSingletons$LeadDetailScreenKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1002036243, false, `ComposableSingletons$LeadDetailScreenKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-842411090, false, `ComposableSingletons$LeadDetailScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1257737907, false, `ComposableSingletons$LeadDetailScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-1473082709, false, `ComposableSingletons$LeadDetailScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-1134997013, false, `ComposableSingletons$LeadDetailScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-702397257, false, `ComposableSingletons$LeadDetailScreenKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-1068373892, false, `ComposableSingletons$LeadDetailScreenKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(341345478, false, `ComposableSingletons$LeadDetailScreenKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-88312828, false, `ComposableSingletons$LeadDetailScreenKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(704109793, false, `ComposableSingletons$LeadDetailScreenKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-703616157, false, `ComposableSingletons$LeadDetailScreenKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-1813693400, false, `ComposableSingletons$LeadDetailScreenKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
}

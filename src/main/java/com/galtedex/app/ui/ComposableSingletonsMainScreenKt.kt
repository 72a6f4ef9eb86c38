package com.galtedex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambda instances used by MainScreen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainScreenKt` {
    /**
     * Each lambda is built once and reused on every recomposition. Its key must stay unique among
     * these instances, and false marks it untracked, which fits bodies that capture no state.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1727057683, false, `ComposableSingletons$MainScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver lets this body be passed wherever Row-scoped content is expected. The
     * Int is Compose's change-flags argument.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1906952980, false, `ComposableSingletons$MainScreenKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1349429742, false, `ComposableSingletons$MainScreenKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1934523123, false, `ComposableSingletons$MainScreenKt$4`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1415230836, false, `ComposableSingletons$MainScreenKt$5`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}

/*
 * Supplies a new LiveCaptionFloatHelper on each invoke, for use wherever a Function0 factory is
 * expected.
 */
package com.cylerex.livecaption.inner.service

import com.cylerex.livecaption.inner.float_.LiveCaptionFloatHelper

internal class LcServiceImplLiveCaptionFloatHelperProvider() : Function0<LiveCaptionFloatHelper> {
    override fun invoke(): LiveCaptionFloatHelper {
        return LiveCaptionFloatHelper()
    }
}

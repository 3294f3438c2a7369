/*
 * Exposes a native callback through the Func_void_PlayBackType interface; invoke hands each
 * PlayBackType unchanged to native code.
 */
package com.jalderix.nitro.sound

import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative

class Func_void_PlayBackType_cxx: Func_void_PlayBackType {
  // Owned and accessed by the native side
  private val mHybridData: HybridData
  
  /**
   * Private, so code outside this class cannot construct it directly.
   */
  private constructor(hybridData: HybridData) {
    mHybridData = hybridData
  }
  
  override fun invoke(playbackMeta: PlayBackType) {
    invoke_cxx(playbackMeta)
  }
  
  @FastNative
  private external fun invoke_cxx(playbackMeta: PlayBackType)
}

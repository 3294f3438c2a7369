/*
 * Exposes a native callback through the Func_void_PlaybackEndType interface, handing each
 * PlaybackEndType given to invoke unchanged to native code.
 */
package com.jalderix.nitro.sound

import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative

class Func_void_PlaybackEndType_cxx: Func_void_PlaybackEndType {
  // Owned and accessed by the native side
  private val mHybridData: HybridData
  
  private constructor(hybridData: HybridData) {
    mHybridData = hybridData
  }
  
  override fun invoke(playbackEndMeta: PlaybackEndType) {
    invoke_cxx(playbackEndMeta)
  }
  
  /**
   * FastNative trims JNI call overhead, so the native code behind this must not block.
   */
  @FastNative
  private external fun invoke_cxx(playbackEndMeta: PlaybackEndType)
}

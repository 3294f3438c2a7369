/*
 * Exposes a native callback through the Func_void_RecordBackType interface; invoke forwards each
 * RecordBackType unchanged to native code.
 */
package com.jalderix.nitro.sound

import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative

class Func_void_RecordBackType_cxx: Func_void_RecordBackType {
  // Owned and accessed by the native side
  private val mHybridData: HybridData
  
  private constructor(hybridData: HybridData) {
    mHybridData = hybridData
  }
  
  /**
   * Adds no Kotlin-side logic, so all behaviour lives behind invoke_cxx.
   */
  override fun invoke(recordingMeta: RecordBackType) {
    invoke_cxx(recordingMeta)
  }
  
  @FastNative
  private external fun invoke_cxx(recordingMeta: RecordBackType)
}

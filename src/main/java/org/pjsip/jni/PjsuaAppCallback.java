/*
 * SWIG-style Java proxy for a native pjsua callback object, holding its native pointer and a flag
 * for whether Java owns that memory. delete frees native memory only while owned, and finalize
 * calls it as a fallback. The public constructor registers the instance as a director, so native
 * events reach Java subclass overrides such as the anonymous one in PjsuaManager.
 */
package org.pjsip.jni;

public class PjsuaAppCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PjsuaAppCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PjsuaAppCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized and repeatable: after the first call the pointer is 0, so later calls do nothing
   * and the native memory is freed at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsuaJNI.delete_PjsuaAppCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so delete only zeroes the pointer and does not free memory the
    // native side still holds.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    pjsuaJNI.PjsuaAppCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    pjsuaJNI.PjsuaAppCallback_change_ownership(this, swigCPtr, true);
  }

  public void onCallStateChanged(int callId, int callState) {
    // The base class takes the normal native dispatch, while subclasses call the explicit base
    // implementation, so a super call does not loop back into the Java override.
    if (getClass() == PjsuaAppCallback.class) pjsuaJNI.PjsuaAppCallback_onCallStateChanged(swigCPtr, this, callId, callState); else pjsuaJNI.PjsuaAppCallback_onCallStateChangedSwigExplicitPjsuaAppCallback(swigCPtr, this, callId, callState);
  }

  public void onRegisterStateChanged(int code) {
    if (getClass() == PjsuaAppCallback.class) pjsuaJNI.PjsuaAppCallback_onRegisterStateChanged(swigCPtr, this, code); else pjsuaJNI.PjsuaAppCallback_onRegisterStateChangedSwigExplicitPjsuaAppCallback(swigCPtr, this, code);
  }

  public PjsuaAppCallback() {
    this(pjsuaJNI.new_PjsuaAppCallback(), true);
    // Connects the native object back to this Java instance so that native events call overridden
    // methods.
    pjsuaJNI.PjsuaAppCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}

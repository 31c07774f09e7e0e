/*
 * Opaque wrapper for a native pj_status_t pointer that owns nothing; getCPtr maps null to 0.
 */
package org.pjsip.jni;

public class SWIGTYPE_p_pj_status_t {
  private long swigCPtr;
  
  protected SWIGTYPE_p_pj_status_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_pj_status_t() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_pj_status_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

/*
 * Rewrites the tag of every woven two-argument call to Log.e, Log.v, Log.i, Log.w and Log.d by
 * appending "MP_ANDROID". It then lets the original call run with the message unchanged and
 * returns its result. Each level has its own pointcut, around advice and static proceed helper,
 * all following the same pattern. Tags are built with String.valueOf, so a null tag becomes
 * "nullMP_ANDROID". The singleton is created in the static initialiser and is also fetched through
 * aspectOf by the other aspects' debug logging.
 */
package unnamed;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class MobileProtectLogging {

  /**
   * Only the (String, String) overload is matched; calls that also pass a Throwable keep their
   * tag.
   */
  @Pointcut(value =
      "(call(int android.util.Log.e(java.lang.String, java.lang.String)) && args(tag,message))",
      argNames = "tag,message")
  void AndroidUtilLogE(String tag, String message) {
  }

  @Around(value = "AndroidUtilLogE(tag,message)", argNames = "tag,message,aroundClosure")
  public int aroundLogE(String tag, String message, ProceedingJoinPoint aroundClosure) {
  	try {
  	  // Example: tag "Net" reaches Log.e as "NetMP_ANDROID". A tag that already ends in the suffix
  	  // gets it a second time.
  	  tag = new StringBuilder(String.valueOf(tag)).append("MP_ANDROID").toString();
  	  return proceedLogE(tag, message, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static int proceedLogE(String tag, String message, ProceedingJoinPoint aroundClosure)
			throws Throwable {
	  // proceed returns Log's int result boxed, and intValue unboxes it so the caller still
	  // receives that value.
	  return Conversions.intValue(aroundClosure.proceed(new Object[] { tag, message }));
  }
  
  /**
   * Verbose calls get the same suffix rewrite as Log.e.
   */
  @Pointcut(value =
	      "(call(int android.util.Log.v(java.lang.String, java.lang.String)) && args(tag,message))",
	      argNames = "tag,message")
  void AndroidUtilLogV(String tag, String message) {
  }

  @Around(value = "AndroidUtilLogV(tag,message)", argNames = "tag,message,aroundClosure")
  public int aroundLogV(String tag, String message, ProceedingJoinPoint aroundClosure) {
  	try {
  	  tag = new StringBuilder(String.valueOf(tag)).append("MP_ANDROID").toString();
  	  return proceedLogV(tag, message, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static int proceedLogV(String tag, String message, ProceedingJoinPoint aroundClosure)
			throws Throwable {
	  return Conversions.intValue(aroundClosure.proceed(new Object[] { tag, message }));
  }

  /**
   * Info calls get the same suffix rewrite as Log.e.
   */
  @Pointcut(value =
	      "(call(int android.util.Log.i(java.lang.String, java.lang.String)) && args(tag,message))",
	      argNames = "tag,message")
	  void AndroidUtilLogI(String tag, String message) {
	  }

  @Around(value = "AndroidUtilLogI(tag,message)", argNames = "tag,message,aroundClosure")
  public int aroundLogI(String tag, String message, ProceedingJoinPoint aroundClosure) {
  	try {
  	  tag = new StringBuilder(String.valueOf(tag)).append("MP_ANDROID").toString();
  	  return proceedLogI(tag, message, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static int proceedLogI(String tag, String message, ProceedingJoinPoint aroundClosure)
			throws Throwable {
	  return Conversions.intValue(aroundClosure.proceed(new Object[] { tag, message }));
  }

  /**
   * Warning calls get the same suffix rewrite as Log.e.
   */
  @Pointcut(value =
	      "(call(int android.util.Log.w(java.lang.String, java.lang.String)) && args(tag,message))",
	      argNames = "tag,message")
	  void AndroidUtilLogW(String tag, String message) {
	  }

  @Around(value = "AndroidUtilLogW(tag,message)", argNames = "tag,message,aroundClosure")
  public int aroundLogW(String tag, String message, ProceedingJoinPoint aroundClosure) {
  	try {
  	  tag = new StringBuilder(String.valueOf(tag)).append("MP_ANDROID").toString();
  	  return proceedLogW(tag, message, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static int proceedLogW(String tag, String message, ProceedingJoinPoint aroundClosure)
			throws Throwable {
	  return Conversions.intValue(aroundClosure.proceed(new Object[] { tag, message }));
  }

  /**
   * Debug calls get the same suffix rewrite as Log.e.
   */
  @Pointcut(value =
	      "(call(int android.util.Log.d(java.lang.String, java.lang.String)) && args(tag,message))",
	      argNames = "tag,message")
	  void AndroidUtilLogD(String tag, String message) {
	  }

  @Around(value = "AndroidUtilLogD(tag,message)", argNames = "tag,message,aroundClosure")
  public int aroundLogD(String tag, String message, ProceedingJoinPoint aroundClosure) {
  	try {
  	  tag = new StringBuilder(String.valueOf(tag)).append("MP_ANDROID").toString();
  	  return proceedLogD(tag, message, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static int proceedLogD(String tag, String message, ProceedingJoinPoint aroundClosure)
			throws Throwable {
	  return Conversions.intValue(aroundClosure.proceed(new Object[] { tag, message }));
  }

  /**
   * Throws NoAspectBoundException with the stored cause if the singleton was never built.
   */
  public static MobileProtectLogging aspectOf() {
    if (perSingletonInstance == null) {
      throw new NoAspectBoundException("MobileProtectLogging", initFailureCause);
    }
    return perSingletonInstance;
  }

  public static boolean hasAspect() {
    return perSingletonInstance != null;
  }

  public static MobileProtectLogging perSingletonInstance;
  private static Throwable initFailureCause;
  
  private static void initSingleton() {
    perSingletonInstance = new MobileProtectLogging();
  }
  
  static {
    // A construction failure is kept for aspectOf to report rather than breaking class loading.
    try {
      initSingleton();
    } catch (Throwable t) {
      initFailureCause = t;
    }
  }

  MobileProtectLogging() {
  }
  
  /**
   * Rethrows any Throwable unchanged without wrapping it or declaring it, which lets the advice
   * methods stay free of throws clauses.
   */
  private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
	    throw (T)throwable;
	  }
}

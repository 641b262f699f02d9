/*
 * Throwable whose recorded stack trace starts at the code that called Timber, with the logging
 * library's own frames cut from the top.
 */
package club.ixnezo.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class StackTraceRecorder extends Throwable {

  public StackTraceRecorder(String detailMessage) {
    super(detailMessage);
  }

  /**
   * Throwable's constructor calls this, so the trimming happens at construction time. If no frame
   * belongs to Timber, the first loop consumes every frame and the trace ends up empty.
   */
  @Override public Throwable fillInStackTrace() {
    super.fillInStackTrace();

    StackTraceElement[] stackTrace = getStackTrace();
    List<StackTraceElement> stackList = Arrays.asList(stackTrace);
    Iterator<StackTraceElement> iterator = stackList.iterator();

    List<StackTraceElement> copy = new ArrayList<>();
    // Find the first entry of Timber.
    while (iterator.hasNext()) {
      StackTraceElement element = iterator.next();
      if (isTimber(element)) break;
    }

    // Skip any remaining entries of Timber.
    boolean foundRealUser = false;
    while (iterator.hasNext()) {
      StackTraceElement element = iterator.next();
      // Only the leading run of Timber frames is skipped; once a caller frame is kept, later
      // Timber frames are kept too.
      if (!foundRealUser && isTimber(element)) continue;

      foundRealUser = true;
      copy.add(element);
    }

    StackTraceElement[] result = new StackTraceElement[copy.size()];
    copy.toArray(result);
    setStackTrace(result);

    return this;
  }

  /**
   * Matches only the exact Timber class name, so frames from nested classes such as Timber$Tree do
   * not count.
   */
  private boolean isTimber(StackTraceElement element) {
    return element.getClassName().equals(Timber.class.getName());
  }
}

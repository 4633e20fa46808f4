package companion.misc;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * A class contain helper methods to bind the view with the observers.
 */
public class ViewEvents {

  /**
   * The cast is unchecked, so a wrong T fails with ClassCastException in the caller. A missing id
   * yields null.
   */
  public static <T> T findView(@NonNull View parent, @IdRes int id) {
    //noinspection unchecked
    return (T) parent.findViewById(id);
  }

  /**
   * Returns the clicks observable.
   *
   * <p>Example of usage:
   *
   * <pre><code>
   * clicks(findView(R.id.imageview))
   *   .subscribe(new Observer&lt;View&gt;() {
   *     public void onNext(View x) {
   *         // click occurred on x
   *     ...
   * </code></pre>
   *
   *
   * @param target
   * the view to observe
   * @return a new Observable object that emit clicks of the view
   */
  public static Observable<View> clicks(@NonNull final View target) {
    // Each subscription sets the view's click listener and replaces any earlier one, so only the
    // latest subscriber receives clicks.
    return Observable.create(new Observable.OnSubscribe<View>() {
      @Override
      public void call(final Subscriber<? super View> subscriber) {
        //noinspection ConstantConditions
        target.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // Clicks after unsubscription are dropped instead of emitted.
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(target);
            }
          }
        });
        // Clears the click listener so the view stops holding the subscriber.
        subscriber.add(Subscriptions.create(new Action0() {
          @Override public void call() {
            target.setOnClickListener(null);
          }
        }));
      }
    });
  }

  /**
   * Returns the long click observable.
   * @see ViewEvents#clicks(View)
   *
   * @param target the view to observe
   * @return a new Observable object that emit long clicks of the view
   */
  public static Observable<View> longClicks(@NonNull final View target) {
    return Observable.create(new Observable.OnSubscribe<View>() {
      @Override
      public void call(final Subscriber<? super View> subscriber) {
        //noinspection ConstantConditions
        target.setOnLongClickListener(new View.OnLongClickListener() {
          @Override public boolean onLongClick(View view) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(target);
            }
            // Returning true consumes the long press, so no regular click follows it.
            return true;
          }
        });
        subscriber.add(Subscriptions.create(new Action0() {
          @Override public void call() {
            target.setOnLongClickListener(null);
          }
        }));
      }
    });
  }
}

package companion.misc;

/** A view that shows a presenter's model; bound with null when the view goes. */
public interface PresenterView<M> {
    void bind(M model);
}

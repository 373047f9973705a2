package valnorel;

/**
 * Holds the view a presenter draws into while it is attached.
 */
public abstract class BasePresenter {
    private PresenterView view;

    public void attachView(PresenterView view) {
        this.view = view;
    }

    public void detachView(PresenterView view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    public void onResume() {
    }

    public PresenterView getView() {
        return view;
    }
}

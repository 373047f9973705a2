package valnorel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The app's event bus: events posted here reach every current subscriber of getEvents().
 */
public class EventPublisher {
    private static final PublishSubject<Object> EVENTS = PublishSubject.create();

    public void post(Object event) {
        EVENTS.onNext(event);
    }

    public static Observable<Object> getEvents() {
        return EVENTS;
    }
}

package valnorel;

import java.util.ArrayList;
import java.util.List;

/**
 * A value whose observers are told of every value set, also when it repeats.
 */
public class ObservableValue<T> {
    private final List<ValueObserver> observers = new ArrayList<>();
    private T value;

    public void addObserver(ValueObserver observer) {
        observers.add(observer);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        for (ValueObserver observer : new ArrayList<>(observers)) {
            observer.onChanged(value);
        }
    }
}

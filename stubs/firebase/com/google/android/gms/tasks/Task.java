// Stand-in for Google Play services' Task: already complete, so a listener runs as soon as it is
// added, on the caller's thread.
package com.google.android.gms.tasks;

import java.util.function.Consumer;

public final class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(Consumer<? super T> listener) {
        if (error == null) listener.accept(result);
        return this;
    }

    public Task<T> addOnFailureListener(Consumer<? super Exception> listener) {
        if (error != null) listener.accept(error);
        return this;
    }
}

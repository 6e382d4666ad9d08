// Stand-in for the Firebase event bus: handlers subscribe to an event type and run on their
// executor for each event of that type that is published.
package com.google.firebase.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Subscriber {
    private final List<Object[]> subscriptions = new ArrayList<>();

    public interface Handler {
        void a(Event event);
    }

    public static class Event {
        private final Object payload;

        public Event(Object payload) {
            this.payload = payload;
        }

        // the payload
        public Object b() {
            return payload;
        }
    }

    // subscribe
    public synchronized void a(Class<?> type, Executor executor, Handler handler) {
        subscriptions.add(new Object[]{type, executor, handler});
    }

    public synchronized void publish(final Event event) {
        for (Object[] subscription : subscriptions) {
            if (((Class<?>) subscription[0]).isInstance(event.b())) {
                final Handler handler = (Handler) subscription[2];
                ((Executor) subscription[1]).execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.a(event);
                    }
                });
            }
        }
    }
}

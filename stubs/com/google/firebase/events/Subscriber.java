// Stand-in for the Firebase event bus: handlers subscribe to an event type and run on their
// executor for each event of that type that is published.
package com.google.firebase.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Subscriber {
    private final List<Object[]> subscriptions = new ArrayList<>();

    public interface Handler {
        void handle(Event event);
    }

    public static class Event {
        private final Object payload;

        public Event(Object payload) {
            this.payload = payload;
        }

        public Object getPayload() {
            return payload;
        }
    }

    public synchronized void subscribe(Class<?> type, Executor executor, Handler handler) {
        subscriptions.add(new Object[]{type, executor, handler});
    }

    public synchronized void publish(final Event event) {
        for (Object[] subscription : subscriptions) {
            if (((Class<?>) subscription[0]).isInstance(event.getPayload())) {
                final Handler handler = (Handler) subscription[2];
                ((Executor) subscription[1]).execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.handle(event);
                    }
                });
            }
        }
    }
}

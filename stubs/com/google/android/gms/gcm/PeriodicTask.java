// Stand-in for the GCM network manager's periodic task, which no registry serves: the service to
// start, its tag and its period in seconds.
package com.google.android.gms.gcm;

public class PeriodicTask {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        periodSeconds = builder.periodSeconds;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long periodSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        // period in seconds
        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        // flex in seconds; an alarm has no flex window
        public Builder setFlex(long flexSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // persisted across reboots; not kept by the stand-in
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        // replaces a task of the same tag, as an alarm with the same intent does
        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        // required network; the task itself checks the connection
        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public PeriodicTask build() {
            // A missing tag passes here, unlike GCM, which throws; schedule then fails at
            // tag.hashCode().
            return new PeriodicTask(this);
        }
    }
}

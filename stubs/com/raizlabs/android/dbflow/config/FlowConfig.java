// Stand-in for DBFlow's FlowConfig (not the real library): only the context and the
// open-on-init flag that the app's FlowManager.init calls pass.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

public final class FlowConfig {

    final Context context;
    final boolean openDatabasesOnInit;

    private FlowConfig(Builder builder) {
        context = builder.context;
        openDatabasesOnInit = builder.openDatabasesOnInit;
    }

    public static class Builder {

        private final Context context;
        private boolean openDatabasesOnInit;

        public Builder(Context context) {
            // The application context outlives the activity that may be passed here.
            this.context = context.getApplicationContext();
        }

        public Builder openDatabasesOnInit(boolean openDatabasesOnInit) {
            this.openDatabasesOnInit = openDatabasesOnInit;
            return this;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}

// Stand-in for Answers (Fabric), which is not served and not rebuilt: only the members this app
// calls; events are written to the log.
package com.crashlytics.android.answers;

public class SearchEvent {
    private String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "{query=" + query + "}";
    }
}

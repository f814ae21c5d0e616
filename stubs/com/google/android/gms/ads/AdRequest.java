/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): an ad request with its keywords.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> keywords;

    protected AdRequest(Set<String> keywords) {
        this.keywords = Collections.unmodifiableSet(new LinkedHashSet<>(keywords));
    }

    public Set<String> getKeywords() { return keywords; }

    public static class Builder {
        private final Set<String> keywords = new LinkedHashSet<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(keywords);
        }
    }
}

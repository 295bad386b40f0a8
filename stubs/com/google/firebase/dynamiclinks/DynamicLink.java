// Stand-in for Firebase Dynamic Links' DynamicLink and its builders (the service is shut down): the
// link is built here, in the long form, from the domain prefix and the parameters given.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private DynamicLink() {}

    public static final class AndroidParameters {
        final Map<String, String> mParams;

        AndroidParameters(Map<String, String> params) { mParams = params; }

        public static final class Builder {
            /**
             * This builder starts empty, unlike Firebase's no-argument builder, which puts the
             * calling app's package name as apn, so the link built here names no Android package.
             */
            private final Map<String, String> mParams = new LinkedHashMap<>();

            public Builder setMinimumVersion(int minimumVersion) {
                mParams.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                mParams.put("afl", fallbackUrl.toString());
                return this;
            }

            public AndroidParameters build() { return new AndroidParameters(mParams); }
        }
    }

    public static final class IosParameters {
        final Map<String, String> mParams;

        IosParameters(Map<String, String> params) { mParams = params; }

        public static final class Builder {
            private final Map<String, String> mParams = new LinkedHashMap<>();

            public Builder(String bundleId) { mParams.put("ibi", bundleId); }

            public Builder setAppStoreId(String appStoreId) {
                mParams.put("isi", appStoreId);
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                mParams.put("imv", minimumVersion);
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                mParams.put("ifl", fallbackUrl.toString());
                return this;
            }

            public IosParameters build() { return new IosParameters(mParams); }
        }
    }

    public static final class SocialMetaTagParameters {
        final Map<String, String> mParams;

        SocialMetaTagParameters(Map<String, String> params) { mParams = params; }

        public static final class Builder {
            private final Map<String, String> mParams = new LinkedHashMap<>();

            public Builder setTitle(String title) {
                mParams.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                mParams.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                mParams.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() { return new SocialMetaTagParameters(mParams); }
        }
    }

    public static final class Builder {
        private Uri mLink;
        private String mDomainUriPrefix;
        private final Map<String, String> mParams = new LinkedHashMap<>();

        Builder() {}

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            mDomainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            mParams.putAll(parameters.mParams);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            mParams.putAll(parameters.mParams);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            mParams.putAll(parameters.mParams);
            return this;
        }

        /**
         * With no service to shorten it, the link is the long one: the prefix with the deep link
         * and every parameter as its query. The suffix option has nothing to choose.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (mLink == null || mDomainUriPrefix == null)
                return Tasks.forException(new IllegalArgumentException("a link and a domain prefix are needed"));
            Uri.Builder uri = Uri.parse(mDomainUriPrefix).buildUpon().path("/")
                    .appendQueryParameter("link", mLink.toString());
            for (Map.Entry<String, String> p : mParams.entrySet()) uri.appendQueryParameter(p.getKey(), p.getValue());
            final Uri link = uri.build();
            return Tasks.forResult(() -> link);
        }
    }
}

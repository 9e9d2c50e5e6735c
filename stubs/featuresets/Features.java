// Stand-in for the Play-services cloud-messaging feature list (AAR-only; short name): the client needs no optional feature.
package featuresets;

import feature.Feature;

public final class Features {
    public static final Feature[] ALL = new Feature[0];

    private Features() {
    }
}

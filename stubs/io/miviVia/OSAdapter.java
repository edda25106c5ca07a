// Stand-in for the MiviVia SDK: what the application tells the SDK about its host and itself.
package io.miviVia;

import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.subscription.ApplicationType;

import java.io.File;
import java.util.List;

public interface OSAdapter {
    File getUserHome();

    EndpointType getEndpointType();

    String getCoreURL();

    void exit();

    List<EndpointFeature> getEndpointFeatures();

    void mandatorySoftwareUpdateRequired();

    String getDefaultDeviceDescription();

    DeviceType getDeviceType();

    SoftwareDistribution getSoftwareDistribution();

    int getBasePort();

    ApplicationType getApplicationType();

    boolean isSubscriptionRequired();

    /** Called at a passing login with the profile's addresses whose signature no longer checks. */
    void reValidateEmail(List<String> oldEmailAddresses);
}

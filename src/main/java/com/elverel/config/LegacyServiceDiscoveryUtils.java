package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.core.config.AppConfigMapAdapter;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.elverel.service.discovery.ServiceDiscoveryUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Utilities to create a host- or port-consumable map -- <em>that is compatible with the older properties files format</em>
 * for {@link ServiceInstanceInfo} objects found via {@link ServiceDiscoveryClient}.
 * <p/>
 * <p>Intended to be called from Ruby.</p>
 *
 */
public final class LegacyServiceDiscoveryUtils
{

    /**
     * Prepares configuration metadata for consumption by Ruby.
     *
     * @param data the initial configuration metadata
     * @param host the "primary" host for this process
     * @return the map or properties that Ruby can consume
     * @throws IllegalArgumentException if <code>data</code> is <code>null</code>
     */
    public static Map<String, Object> prepareForRuby(Map<String, Object> data, String host)
    {
        Preconditions.checkArgument(null != data, "data is null");

        // initialize our input data from RUBY
        IAppConfig app = new AppConfigMapAdapter(data);

        // define a set of sources for service info
        LegacyServiceRegistry primary = new LegacyServiceRegistry(app);
        ServiceDiscoveryClient client = new ServiceDiscoveryClient();
        client.register(primary, null);
        // Only the constructor runs here; start() is not called, so no file watching or background
        // fetch is set up by this method.
        client.register(new LegacyPgsqlRegistry(app), "pgsql");
        client.refresh(false);

        // gather the <ServiceInfo, ServiceInstanceInfo> data
        ListMultimap<String, ServiceInstanceInfo> instanceInfo = ArrayListMultimap.create();
        // Groups every instance under its service name, keeping each registry's order within a
        // name.
        client.findServices().stream().map(ServiceInfo::getName)
              .forEach(s -> instanceInfo.putAll(s, client.findInstances(s)));

        // Comparator that orders hosts by their position in the determined host list;
        // hosts not in the list are ordered last
        List<String> hosts = primary.determineHosts();
        // Listed hosts sort by their position in the list. Unlisted hosts sort after all listed
        // ones and compare equal to each other. With hosts [a, b]: a < b, b < c, and c == d.
        Comparator<String> orderer = (lhs, rhs) ->
        {
            int x = hosts.indexOf(lhs);
            int y = hosts.indexOf(rhs);
            if(-1 == x && -1 == y) return 0;
            if(-1 == x) return 1;
            if(-1 == y) return -1;
            return Integer.compare(x, y);
        };

        return ServiceDiscoveryUtils.flatten(instanceInfo, host, orderer);
    }

    // Disallow creation of us
    private LegacyServiceDiscoveryUtils()
    {
    }
}

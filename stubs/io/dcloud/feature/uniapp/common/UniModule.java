// Stand-in for the app runtime's base class of native modules (the runtime is a host program that
// no registry serves): the runtime hands each module the instance it runs in.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}

package com.britelin.deye.fragment.device;

import com.britelin.deye.fragment.DeyeFragment;

/**
 * List of the user's devices. The device feature is switched off (see AddDeviceFragment).
 */
public class DevicesFragment extends DeyeFragment {

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }
}

// Stand-in for the host platform's licence service. No licence can be had here, so every check
// answers: no licence, whatever the user and licence group.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false);
    }
}

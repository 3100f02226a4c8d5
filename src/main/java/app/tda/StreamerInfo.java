package app.tda;

import com.melsanex.common.CollectionUtil;

/**
 * What the login's /StreamerInfo and /MessageKey answers give for the streamer: its host, the
 * token and the user's entitlements that each streamer request starts with, and the associated
 * account whose activity the stream carries. needsMonopolize asks the next request to take the
 * stream over from an earlier connection of the same login (set after each login and after a
 * stream error).
 */
public class StreamerInfo {
    String host;
    String token;
    String timestamp;
    String cdDomainId;
    String userGroup;
    String accessLevel;
    String acl;
    String appId;
    String authorized;
    String error;
    String errorMsg;
    String associatedAccountId;
    String company;
    String segment;
    String messageKey;
    boolean needsMonopolize = true;

    /**
     * The part every streamer request starts with, before its "|"-separated service commands:
     * the login's token and entitlements as name=value pairs.
     */
    String buildRequestPrefix() {
        return "token=" + text(token) + "&timestamp=" + text(timestamp) + "&cddomain=" + text(cdDomainId)
            + "&usergroup=" + text(userGroup) + "&accesslevel=" + text(accessLevel) + "&acl=" + text(acl)
            + "&appid=" + text(appId) + "&company=" + text(company) + "&segment=" + text(segment);
    }

    String getBaseParams() {
        return buildRequestPrefix();
    }

    private static String text(String s) {
        return CollectionUtil.isBlank(s) ? "" : s;
    }
}

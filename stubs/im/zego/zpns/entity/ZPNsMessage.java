// Stand-in for the ZPNs core's push message.
package im.zego.zpns.entity;

import im.zego.zpns.enums.ZPNsConstants;
import im.zego.zpns.enums.ZPNsType;

public class ZPNsMessage {
    private ZPNsType pushType;
    private ZPNsConstants.PushSource pushSource;
    private String requestID;
    private String payload;

    public static Builder builder() {
        return new Builder();
    }

    public ZPNsType getPushType() {
        return pushType;
    }

    public ZPNsConstants.PushSource getPushSource() {
        return pushSource;
    }

    public String getRequestID() {
        return requestID;
    }

    public String getPayload() {
        return payload;
    }

    public static class Builder {
        private final ZPNsMessage message = new ZPNsMessage();

        public Builder pushType(ZPNsType pushType) {
            message.pushType = pushType;
            return this;
        }

        public Builder pushSource(ZPNsConstants.PushSource pushSource) {
            message.pushSource = pushSource;
            return this;
        }

        public Builder requestID(String requestID) {
            message.requestID = requestID;
            return this;
        }

        public Builder payload(String payload) {
            message.payload = payload;
            return this;
        }

        public ZPNsMessage build() {
            return message;
        }
    }
}

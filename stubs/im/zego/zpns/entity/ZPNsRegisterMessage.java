// Stand-in for the ZPNs core's register result message.
package im.zego.zpns.entity;

import im.zego.zpns.enums.ZPNsConstants;
import im.zego.zpns.enums.ZPNsErrorCode;

public class ZPNsRegisterMessage {
    private ZPNsErrorCode errorCode;
    private ZPNsConstants.PushSource pushSource;
    private String commandResult;
    private String msg;

    public static Builder builder() {
        return new Builder();
    }

    public ZPNsErrorCode getErrorCode() {
        return errorCode;
    }

    public ZPNsConstants.PushSource getPushSource() {
        return pushSource;
    }

    public String getCommandResult() {
        return commandResult;
    }

    public String getMsg() {
        return msg;
    }

    public static class Builder {
        private final ZPNsRegisterMessage message = new ZPNsRegisterMessage();

        public Builder errorCode(ZPNsErrorCode errorCode) {
            message.errorCode = errorCode;
            return this;
        }

        public Builder pushSource(ZPNsConstants.PushSource pushSource) {
            message.pushSource = pushSource;
            return this;
        }

        public Builder commandResult(String commandResult) {
            message.commandResult = commandResult;
            return this;
        }

        public Builder msg(String msg) {
            message.msg = msg;
            return this;
        }

        public ZPNsRegisterMessage build() {
            return message;
        }
    }
}

package kd.bos.nocode.restapi.common.constant;

/**
 * Where a request comes from: the designer ("env=1") or a running app ("env=0").
 */
public enum NoCodeEnvironmentEnum {
    RUNTIME("0"),
    DESIGN("1");

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The environment with this code; RUNTIME for any other code, null included.
     */
    public static NoCodeEnvironmentEnum getByCode(String code) {
        // equals is called on the constant, so a null code gives RUNTIME, as does any code other
        // than "1".
        return DESIGN.code.equals(code) ? DESIGN : RUNTIME;
    }
}

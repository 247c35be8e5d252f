/*
 * Names three check-in failures: two exceeded limits and one interval error.
 */
package common.util.web;

/**
 * Error codes the server sends as "code" in an error reply.
 */
public enum ErrorCode {
    ExceedOffsiteCheckinLimitation,
    ExceedOnsiteCheckinLimitation,
    CheckinIntervalError
}

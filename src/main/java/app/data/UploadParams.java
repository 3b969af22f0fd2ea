/*
 * Upload pre-check outcomes; GatewayUploader.validateParams returns only UnknownURL, InvalidURL or
 * NoError.
 */
package app.data;

/**
 * Result of the upload pre-check. SettingFragment picks its message by ordinal: 0, 1, 3 and 4 show
 * one, 2 (NoError) starts the upload, so the order is fixed.
 */
public enum UploadParams {
    UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord
}

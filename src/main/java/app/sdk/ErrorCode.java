/*
 * Maps the SDK's numeric error codes to named constants and back: each constant stores its number,
 * getCode reads it, and fromCode reverses the lookup through a switch.
 */
package app.sdk;

/**
 * Codes come in groups: 0 to 3 general, 20s file, 30s registration and interface, 40 message
 * queue, 60 and 70 storage.
 */
public enum ErrorCode {

	OK                                      (0),
	GENERAL_ERROR                           (1),
	WRONG_PARAMETER                         (2),
	NOT_STARTED                             (3),
	WRONG_FILE_STATE                       	(20),
	FILE_NOT_FOUND                         	(21),
	FILE_INVALID                           	(22),
	FILE_CONVERSION_ERROR                  	(23),
	READER_FOUND_REPORT_INVALID            	(24),
	SDK_NOT_REGISTERED                     	(30),
	INTERFACE_NOT_REGISTERED               	(31),
	INTERFACE_NOT_ACTIVE                   	(32),
	INTERFACE_NOT_HW_ENABLED               	(33),
	LC_MESSAGE_TO_BACKEND_QUEUE_FULL       	(40),
	INVALID_STORAGE_DATA               		(60),
	DEVICE_STORAGE_FULL                		(70),
	;

	/**
	 * Set only by the constructor; the numbers are sparse, so ordinal() is not the code
	 * (FILE_NOT_FOUND has ordinal 5 but code 21).
	 */
	private int code;

	ErrorCode(int code) {
		this.code = code;
	}

	/**
	 * Any number without a case, including gaps such as 4 or 25 and negatives, returns
	 * GENERAL_ERROR and cannot be told apart from code 1. A new constant needs its own case here.
	 */
	public static ErrorCode fromCode(int code) {

		// unknown codes map to GENERAL_ERROR
		ErrorCode returnCode = GENERAL_ERROR;

		// Each number is listed explicitly rather than found by searching values(), so
		// fromCode(c.getCode()) returns c only while every constant has a case; for example 24
		// gives READER_FOUND_REPORT_INVALID, while 25 keeps the default.
		switch (code) {

		case 0:
			returnCode = OK;
			break;

		case 1:
			returnCode = GENERAL_ERROR;
			break;

		case 2:
			returnCode = WRONG_PARAMETER;
			break;

		case 3:
			returnCode = NOT_STARTED;
			break;

		case 20:
			returnCode = WRONG_FILE_STATE;
			break;

		case 21:
			returnCode = FILE_NOT_FOUND;
			break;

		case 22:
			returnCode = FILE_INVALID;
			break;

		case 23:
			returnCode = FILE_CONVERSION_ERROR;
			break;

		case 24:
			returnCode = READER_FOUND_REPORT_INVALID;
			break;

		case 30:
			returnCode = SDK_NOT_REGISTERED;
			break;

		case 31:
			returnCode = INTERFACE_NOT_REGISTERED;
			break;

		case 32:
			returnCode = INTERFACE_NOT_ACTIVE;
			break;

		case 33:
			returnCode = INTERFACE_NOT_HW_ENABLED;
			break;

		case 40:
			returnCode = LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
			break;

		case 60:
			returnCode = INVALID_STORAGE_DATA;
			break;

		case 70:
			returnCode = DEVICE_STORAGE_FULL;
			break;

		}

		return returnCode;
	}

	/**
	 * The number stored at construction, e.g. 40 for LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
	 * ErrorFactory copies it into an ErrorDetail.
	 */
	public int getCode() {
		return code;
	}

}

package com.soldetix.ice.util.xml.validator;

/**
 * Outcome of a validation, with the process exit status the validator tool ends with.
 */
public enum ExitStatus
{
	/** The document is valid. */
	VALID(0),
	/** The document is valid, with warnings. */
	WARNINGS(1),
	/** The document is not valid. */
	ERRORS(2),
	/** The validation could not be run (bad options, missing file, internal failure). */
	INTERNAL_ERROR(3);

	/**
	 * This is the value main passes to System.exit; it does not depend on declaration order.
	 */
	private final int status;

	private ExitStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns the process exit status for this outcome.
	 */
	public int getStatus()
	{
		return status;
	}
}

/*
 * Windows error codes as int constants, inherited by implementing types.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a;

public interface WinErrors {
	int		NO_ERROR = 0;
    int ERROR_INVALID_FUNCTION = 1;
	int		ERROR_FILE_NOT_FOUND = 2;
    int	ERROR_PATH_NOT_FOUND = 3;
}

package plugins;

import channel.MethodResult;

/** The result of one database operation. */
public interface OperationResult extends MethodResult {
}

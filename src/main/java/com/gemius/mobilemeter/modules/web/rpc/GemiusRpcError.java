package com.gemius.mobilemeter.modules.web.rpc;

import com.gemius.mobilemeter.rpc.model.RpcError;

public class GemiusRpcError extends RpcError {
}

package com.vallalor.grpc.clientbuilder;

import com.google.protobuf.Message;
import com.vallalor.grpc.conversion.ConversionUtils;

/**
 * Returns the response as the result, converted by {@link ConversionUtils} to its annotated Java class when it has one.
 */
class ResponseParserDefault implements IResponseParser {

  @Override
  public Object parse(Object response) {
    if (response instanceof Message && ConversionUtils.isConvertibleToJava(response)) {
      return ConversionUtils.convertProtoBufToJava(response);
    }
    return response;
  }
}

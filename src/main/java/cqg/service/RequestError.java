package cqg.service;

/**
 * A failed request's status as the server reported it, kept under the request's id for the caller
 * that waits on it. A rate-limited request is one refused for asking too often.
 */
class RequestError {
  int code;
  String message;
  boolean rateLimited;

  RequestError(int code, String message) {
    this.code = code;
    this.message = message;
  }
}

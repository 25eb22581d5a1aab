/*
 * Error ApiClient throws for non-success HTTP responses, carrying status code and body.
 */
package com.welviren.agent.core

/**
 * The message holds at most 300 body characters; bodyText keeps the full text.
 */
class ApiException(val code: Int, val bodyText: String) :
    RuntimeException("HTTP $code: ${bodyText.take(300)}")

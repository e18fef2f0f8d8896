/*
 * A non-2xx reply from the payment server, keeping its HTTP status code. It is an IOException, so
 * a caller that handles only I/O failures still handles it.
 */
package com.sollerix.data

import java.io.IOException

class PaymentHttpError(val code: Int) : IOException("Payment server replied $code")

/*
 * Exception holding an API error code and message as mutable fields.
 */
package com.dordevex.vkbackup

class VkApiError(error_code_: Int, error_msg_: String) : Exception() {
    var error_code: Int = error_code_
    var error_msg: String = error_msg_
}

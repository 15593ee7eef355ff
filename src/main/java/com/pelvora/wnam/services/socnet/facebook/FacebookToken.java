/*
 * Facebook-specific token type; inherits all state and behaviour from Token.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.pelvora.wnam.services.socnet.Token;

public class FacebookToken extends Token {

}

package com.privito.sdk.vast.domain;

/**
 * A creative found in a Wrapper ad; its parts are folded into the inline ad the wrapper leads to.
 */
interface WrapperCreative {
}

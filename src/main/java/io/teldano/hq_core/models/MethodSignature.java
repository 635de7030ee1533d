/*
 * Pairs a return type string with a list of parameter strings; @Keep stops code shrinking from
 * removing or renaming the class.
 */
package io.teldano.hq_core.models;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class MethodSignature {
    public List<String> params;
    public String returnType;

    public MethodSignature(String returnType, List<String> params) {
        this.returnType = returnType;
        this.params = params;
    }
}

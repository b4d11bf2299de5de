// Stand-in for kSOAP2's MarshalBase64 (ksoap2-android is not served here); written for this project from its
// callers, not the real library. byte[] properties are always written as base64; once registered, reply
// elements typed xsd:base64Binary are read back as byte[].
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64Registered = true;
    }
}

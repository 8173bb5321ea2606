/*
 * Sends POST requests through a RestTemplate the caller supplies and returns the response body
 * read as Result<String>. The generic overload sends its entry as JSON, while the key/value
 * overloads collect their pairs into a MultiValueMap and pass it to the private form-encoded
 * overload. Failure and status handling are left to the RestTemplate's own configuration.
 */
package com.gitee.garnetia.bee.util;

import com.gitee.garnetia.bee.core.support.Result;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

    /**
     * Shared by every call that has no fields; nothing here adds to it, so each such call sends an
     * empty form.
     */
    private static final MultiValueMap<String, Object> EMPTY_MAP = new LinkedMultiValueMap<String, Object>();

    public static <T> Result<String> postEntry(RestTemplate restTemplate, String uri, T entry) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<T> httpEntity = new HttpEntity<T>(entry, headers);
        // The type reference keeps Result's generic argument, so the body's data is read as a
        // String.
        ParameterizedTypeReference<Result<String>> typeRef = new ParameterizedTypeReference<Result<String>>() {};
        // The empty array means no URI template variables are supplied.
        ResponseEntity<Result<String>> responseEntity = restTemplate.exchange(uri, HttpMethod.POST, httpEntity, typeRef, new Object[0]);
        return responseEntity.getBody();
    }

    /**
     * Java picks the more specific private MultiValueMap overload for EMPTY_MAP, so this sends an
     * empty form-encoded body, not JSON.
     */
    public static Result<String> postEntry(RestTemplate restTemplate, String uri) {
        return postEntry(restTemplate, uri, EMPTY_MAP);
    }

    /**
     * The private MultiValueMap overload is chosen here because it is more specific than the
     * generic T one.
     */
    public static Result<String> postEntry(RestTemplate restTemplate, String uri, String key, Object value) {
        MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<String, Object>();
        multiValueMap.add(key, value);
        return postEntry(restTemplate, uri, multiValueMap);
    }

    public static Result<String> postEntry(RestTemplate restTemplate, String uri,
                                           String key1, Object value1, String key2, Object value2) {
        MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<String, Object>();
        // LinkedMultiValueMap keeps insertion order and does not merge keys, so passing "id" for
        // both keys with 1 and 2 sends id=1&id=2.
        multiValueMap.add(key1, value1);
        multiValueMap.add(key2, value2);
        return postEntry(restTemplate, uri, multiValueMap);
    }

    public static Result<String> postEntry(RestTemplate restTemplate, String uri, String key1, Object value1,
                                           String key2, Object value2, String key3, Object value3) {
        MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<String, Object>();
        multiValueMap.add(key1, value1);
        multiValueMap.add(key2, value2);
        multiValueMap.add(key3, value3);
        return postEntry(restTemplate, uri, multiValueMap);
    }

    private static Result<String> postEntry(RestTemplate restTemplate, String uri, MultiValueMap<String, Object> multiValueMap) {
        HttpHeaders headers = new HttpHeaders();
        // The explicit form content type sends the map as url-encoded fields, not as a JSON
        // object.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<MultiValueMap<String, Object>>(multiValueMap, headers);

        ParameterizedTypeReference<Result<String>> typeRef = new ParameterizedTypeReference<Result<String>>() {};
        ResponseEntity<Result<String>> responseEntity = restTemplate.exchange(uri, HttpMethod.POST, httpEntity, typeRef, new Object[0]);

        return responseEntity.getBody();
    }
}

/*
 * Wraps each server endpoint in a blocking method that builds a URL from a shared root, runs one
 * HTTP exchange through a single RestTemplate, and returns the decoded response body. The
 * constructor fixes the converter list and the interceptor before any call. setRootUrl has to run
 * before the first request, because every URL is the root plus a relative path joined by plain
 * concatenation. GET and DELETE calls send no entity, most POST and PUT calls send a caller-built
 * form map with a multipart Accept header, and a few carry their values in URI template
 * placeholders instead. Every endpoint method shares one failure rule: a NestedRuntimeException is
 * rethrown when no RestErrorHandler is set, and otherwise handed to the handler while the method
 * returns null.
 */
package com.mm.neopanicguard.neopg.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.mm.neopanicguard.neopg.objects.AvatarResponse;
import com.mm.neopanicguard.neopg.objects.CheckCouponCodeJsonResponse;
import com.mm.neopanicguard.neopg.objects.CheckEmailJsonResponse;
import com.mm.neopanicguard.neopg.objects.CheckPhoneJsonResponse;
import com.mm.neopanicguard.neopg.objects.CreateGroupJsonResponse;
import com.mm.neopanicguard.neopg.objects.CreatePlaceResponse;
import com.mm.neopanicguard.neopg.objects.DangerZonesResponseJson;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseJson;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendJson;
import com.mm.neopanicguard.neopg.objects.EmergencyGroupsResponseJson;
import com.mm.neopanicguard.neopg.objects.FlespiConfigJsonResponse;
import com.mm.neopanicguard.neopg.objects.FlespiDevicesJsonResponse;
import com.mm.neopanicguard.neopg.objects.MeetingJsonResponse;
import com.mm.neopanicguard.neopg.objects.OrdersHistoryJsonResponse;
import com.mm.neopanicguard.neopg.objects.PaymentResponse;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationUserResponse;
import com.mm.neopanicguard.neopg.objects.registration.UserProfileResponse;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.CreateShareLocationEventResponse;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.DeleteShareLocationEventResponse;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.ShareEventResponse;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.SignalResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Implements ServerApiAction with one method per endpoint, each following the same try, exchange,
 * getBody, catch shape, so a change to URL building or error handling has to be repeated in every
 * one of them.
 */
public final class ServerApiAction_ implements ServerApiAction {
   /**
    * Single client shared by every endpoint method; the constructor configures its converters and
    * interceptors once, and every request reuses them.
    */
   private RestTemplate restTemplate = new RestTemplate();
   /**
    * Joined to each relative path with concat and no separator handling, so it must end in a
    * slash: a root "R/" with "zones" gives "R/zones", while "R" would give "Rzones". Left at its
    * empty default, each request URL is just the relative path.
    */
   private String rootUrl = "";
   /**
    * Optional. While null, request failures reach the caller as exceptions; once set, every
    * endpoint method reports failures here and returns null instead.
    */
   private RestErrorHandler restErrorHandler;

   /**
    * Replaces RestTemplate's default converters and interceptors, so every request from this class
    * goes through exactly the set configured below.
    */
   public ServerApiAction_(Context context) {
      // Clearing first drops the converters RestTemplate registers by default, leaving only the
      // three added here. RestTemplate tries converters in list order, so the custom XML converter
      // is consulted before the form and Gson converters, both for writing request bodies and for
      // reading replies.
      this.restTemplate.getMessageConverters().clear();
      this.restTemplate.getMessageConverters().add(new CustomXmlHttpMessageConverter());
      // Spring's form converter writes MultiValueMap bodies, which most POST and PUT methods here
      // use, unless the custom converter ahead of it accepts them first.
      this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
      // Placed last, the Gson converter is reached for a type only when neither earlier converter
      // accepts it; it maps JSON replies onto the response classes and onto the JsonObject that
      // deviceState returns.
      this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
      // A fresh list is installed before adding, so after construction the template carries
      // exactly one interceptor, and every request from this class passes through it.
      this.restTemplate.setInterceptors(new ArrayList());
      this.restTemplate.getInterceptors().add(new APILoggingInterceptor());
   }

   /**
    * Returns the live template rather than a copy, so converters or interceptors changed through
    * it affect every later call on this instance.
    */
   public RestTemplate getRestTemplate() {
      return this.restTemplate;
   }

   /**
    * Read again on every call, so changing it redirects later requests without rebuilding the
    * template; it must be set before the first endpoint call.
    */
   public void setRootUrl(String rootUrl) {
      this.rootUrl = rootUrl;
   }

   /**
    * Passing null restores the rethrowing behaviour for all later calls.
    */
   public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
      this.restErrorHandler = restErrorHandler;
   }

   /**
    * Parameterless GET to event/meeting/cancel. It sends no body and no identifier, only the path.
    */
   public DefaultJsonResponse cancelMeeting() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/meeting/cancel");
         // A null entity sends no body and no custom headers, so RestTemplate derives the Accept
         // header from the converters able to read the response class.
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, DefaultJsonResponse.class);
         // getBody returns null when the reply has no body, so even a successful exchange can make
         // this method return null.
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         // Without a handler, the original exception is rethrown unchanged, so the caller sees the
         // HTTP status or I/O cause directly.
         if(this.restErrorHandler == null) {
            throw e;
         }

         // With a handler, the failure is reported and null comes back. Null then means either a
         // reported failure or an empty body, and only the handler's callback tells the two apart.
         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on user_emergency_contact_group. The same path takes POST in createNewGroup and an
    * appended group id in updateGroup and deleteGroup, so only the HTTP method and suffix tell
    * these calls apart.
    */
   public EmergencyGroupsResponseJson getAllGroups() {
      EmergencyGroupsResponseJson _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact_group");

         ResponseEntity<EmergencyGroupsResponseJson> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, EmergencyGroupsResponseJson.class);
         _result = (EmergencyGroupsResponseJson)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on user_emergency_contact, the list counterpart of createContact (POST on the same path)
    * and of updateContact and deleteEmergencyContact, which append the contact id.
    */
   public EmergencyContactsResponseJson getAllContacts() {
      EmergencyContactsResponseJson _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact");

         ResponseEntity<EmergencyContactsResponseJson> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET,(HttpEntity)null, EmergencyContactsResponseJson.class);
         _result = (EmergencyContactsResponseJson)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Same parameterless GET shape as cancelMeeting, decoding the reply from zones into
    * DangerZonesResponseJson; it returns null both on a reported failure and on an empty reply.
    */
   public DangerZonesResponseJson getDangerZones() {
      DangerZonesResponseJson _result;
      try {
         String url = this.rootUrl.concat("zones");

         ResponseEntity<DangerZonesResponseJson> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, DangerZonesResponseJson.class);
         _result = (DangerZonesResponseJson)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Parameterless GET to event/testAlert. closeAlert below has the identical shape against
    * event/closeAlert, so the two differ only in their path.
    */
   public DefaultJsonResponse testAlert() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/testAlert");

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Counterpart of testAlert; the reply is decoded into the shared DefaultJsonResponse type like
    * most write-style calls here.
    */
   public DefaultJsonResponse closeAlert() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/closeAlert");

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * No user id is passed to user/ordersHistory; the request carries only the path and whatever
    * the configured interceptor adds.
    */
   public OrdersHistoryJsonResponse getOrdersHistory() {
      OrdersHistoryJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/ordersHistory");

         ResponseEntity<OrdersHistoryJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, OrdersHistoryJsonResponse.class);
         _result = (OrdersHistoryJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on user/profile. updateUserProfile(MultiValueMap) writes to the same path with PUT, while
    * the two-argument updateUserProfile targets a different path under unauthorized/.
    */
   public UserProfileResponse userProfile() {
      UserProfileResponse _result;
      try {
         String url = this.rootUrl.concat("user/profile");

         ResponseEntity<UserProfileResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, UserProfileResponse.class);
         _result = (UserProfileResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Reads user/supported_devices into FlespiConfigJsonResponse. The list of devices already added
    * comes from getCreatedFlespiDevices on user/device instead.
    */
   public FlespiConfigJsonResponse getFlespiDevices() {
      FlespiConfigJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/supported_devices");

         ResponseEntity<FlespiConfigJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, FlespiConfigJsonResponse.class);
         _result = (FlespiConfigJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on user/device. deleteFlespiDevice addresses single entries of the same path by appending
    * an integer id.
    */
   public FlespiDevicesJsonResponse getCreatedFlespiDevices() {
      FlespiDevicesJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/device");

         ResponseEntity<FlespiDevicesJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, FlespiDevicesJsonResponse.class);
         _result = (FlespiDevicesJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on sessionState/signals decoded into SignalResponse, under the same null-on-failure rule
    * as the other methods.
    */
   public SignalResponse getSignals() {
      SignalResponse _result;
      try {
         String url = this.rootUrl.concat("sessionState/signals");

         ResponseEntity<SignalResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, SignalResponse.class);
         _result = (SignalResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * GET on event/sharedLocation/{id}. deleteShareLocationEvent uses the identical template with
    * DELETE, and shareLocation posts to the bare event/sharedLocation path.
    */
   public ShareEventResponse getSharedEvents(String id) {
      ShareEventResponse _result;
      try {
         // The braces mark a URI template variable: RestTemplate fills it by name from
         // urlVariables when it builds the request URI, not through string concatenation here.
         String url = this.rootUrl.concat("event/sharedLocation/{id}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         // The map key must match the placeholder name exactly; for example, id "17" expands the
         // template to event/sharedLocation/17. A placeholder without a key makes URI expansion
         // throw IllegalArgumentException, which is not a NestedRuntimeException and so bypasses
         // the error handler.
         urlVariables.put("id", id);
         ResponseEntity<ShareEventResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, ShareEventResponse.class, urlVariables);
         _result = (ShareEventResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Sends a parameterless GET to user/requestAccountInfo and decodes the reply into the generic
    * DefaultJsonResponse.
    */
   public DefaultJsonResponse requestDownloadData() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/requestAccountInfo");

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, (HttpEntity)null, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * First of the form POST methods. The caller's MultiValueMap becomes the request body, and
    * Accept is the only header set, so the body's Content-Type is left to the converter that
    * writes the map.
    */
   public CreatePlaceResponse createPlace(MultiValueMap value) {
      CreatePlaceResponse _result;
      try {
         String url = this.rootUrl.concat("user_place");
         HttpHeaders httpHeaders = new HttpHeaders();
         // Requests multipart/form-data through the Accept header only. The reply is still decoded
         // by whichever registered converter can read the content type the server actually returns
         // into CreatePlaceResponse.
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         // The caller's map is passed on as the body without being inspected or changed, so its
         // field names and values must already match what the endpoint expects.
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         // POST on user_place. updatePlace and deletePlace address single entries on the same path
         // by appending an id.
         ResponseEntity<CreatePlaceResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CreatePlaceResponse.class);
         _result = (CreatePlaceResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST of the caller's form to event/meeting/create, decoded as MeetingJsonResponse.
    * updateMeeting and cancelMeeting are the sibling endpoints under event/meeting.
    */
   public MeetingJsonResponse createMeeting(MultiValueMap value) {
      MeetingJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/meeting/create");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<MeetingJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, MeetingJsonResponse.class);
         _result = (MeetingJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Updates with POST to event/meeting/update. updatePlace, updateGroup and updateContact use PUT
    * instead, so the HTTP method is not uniform across update calls.
    */
   public DefaultJsonResponse updateMeeting(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/meeting/update");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST on the same path that getAllGroups reads. Unlike createContact, it decodes the reply
    * into a typed CreateGroupJsonResponse rather than the generic response.
    */
   public CreateGroupJsonResponse createNewGroup(MultiValueMap value) {
      CreateGroupJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact_group");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<CreateGroupJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CreateGroupJsonResponse.class);
         _result = (CreateGroupJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Sends a typed EmergencyContactsSendJson object as the body instead of a form map, and carries
    * the access token in the URL template rather than in the body.
    */
   public DefaultJsonResponse deleteContactFromGroup(EmergencyContactsSendJson value, String access_token) {
      DefaultJsonResponse _result;
      try {
         // The token is filled into this template from urlVariables by name, so the map key below
         // must stay access_token.
         String url = this.rootUrl.concat("emergencyContact&access_token={access_token}");
         // No headers are given, so neither Accept nor Content-Type is forced; the body is written
         // by the first registered converter that accepts the EmergencyContactsSendJson class.
         HttpEntity requestEntity = new HttpEntity(value);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("access_token", access_token);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST on user_emergency_contact, the same path getAllContacts reads. Its reply is the generic
    * DefaultJsonResponse, unlike createNewGroup.
    */
   public DefaultJsonResponse createContact(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * The typed MultiValueMap<String, Object> lets the caller place file resources next to string
    * fields. Spring's form converter writes a map holding non-String parts as multipart.
    */
   public DefaultJsonResponse uploadVideoFile(MultiValueMap<String, Object> value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("file_upload/event/evidence");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST on file_upload/user/avatar, decoded into AvatarResponse. removeAvatar sends DELETE to
    * the same path.
    */
   public AvatarResponse uploadNewAvatar(MultiValueMap<String, Object> value) {
      AvatarResponse _result;
      try {
         String url = this.rootUrl.concat("file_upload/user/avatar");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<AvatarResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, AvatarResponse.class);
         _result = (AvatarResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Splits its input. The file and any other parts travel in the form body, while seven
    * descriptive values and the access token are expanded into the URL template.
    */
   public DefaultJsonResponse uploadDocument(String title, String description, String type, String customerId, String datetime, String lat, String lon, MultiValueMap<String, Object> value, String access_token) {
      DefaultJsonResponse _result;
      try {
         // Each {name} needs a matching key below, and query key and template name can differ:
         // customer_id is filled from the map key customerId. For example, lat "1.5" and lon "2.5"
         // yield lat=1.5&lon=2.5 in the expanded URL.
         String url = this.rootUrl.concat("documentUpload&title={title}&description={description}&type={type}&customer_id={customerId}&datetime={datetime}&lat={lat}&lon={lon}&access_token={access_token}");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         // RestTemplate looks values up by name rather than by position, so these puts can go in
         // any order.
         urlVariables.put("access_token", access_token);
         urlVariables.put("datetime", datetime);
         urlVariables.put("customerId", customerId);
         urlVariables.put("description", description);
         urlVariables.put("lon", lon);
         urlVariables.put("title", title);
         urlVariables.put("type", type);
         urlVariables.put("lat", lat);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * All settings travel in the URL and an empty form map is posted as the body. The single
    * profile value selects which indexed entry each of the four settings fills.
    */
   public DefaultJsonResponse saveAlarmSettings(String userId, String profile, String shakeStrength, String alarmSecondShake, String vibrationInTracking, String vibrationInAlert, String access_token) {
      DefaultJsonResponse _result;
      try {
         // {profile} occurs four times, and each occurrence is replaced by the same value: with
         // profile "2" and shakeStrength "5" the template gives shakeStrength[2]=5, and the other
         // three settings get [2] as well. The query key userid is filled from the template name
         // userId.
         String url = this.rootUrl.concat("saveMobileSetting&userid={userId}&shakeStrength[{profile}]={shakeStrength}&alarmSecondShake[{profile}]={alarmSecondShake}&vibrationInTracking[{profile}]={vibrationInTracking}&vibrationInAlert[{profile}]={vibrationInAlert}&access_token={access_token}");
         // An empty map is sent as the POST entity instead of a null entity, so the request
         // carries an entity with no fields.
         LinkedMultiValueMap value = new LinkedMultiValueMap();
         HttpEntity requestEntity = new HttpEntity(value);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         urlVariables.put("access_token", access_token);
         urlVariables.put("profile", profile);
         urlVariables.put("shakeStrength", shakeStrength);
         urlVariables.put("alarmSecondShake", alarmSecondShake);
         urlVariables.put("userId", userId);
         urlVariables.put("vibrationInTracking", vibrationInTracking);
         urlVariables.put("vibrationInAlert", vibrationInAlert);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Uses the same saveMobileSetting template prefix as saveAlarmSettings but with flat keys and
    * no profile index. Each map key below is the literal text between the braces in the template.
    */
   public DefaultJsonResponse saveMandownSettings(String userId, String mandownSensitivity, String fallingSeconds, String fallingSenstivity, String access_token) {
      DefaultJsonResponse _result;
      try {
         // userid in the query is filled from userId, and the four setting keys have identical
         // query and placeholder names.
         String url = this.rootUrl.concat("saveMobileSetting&userid={userId}&mandownSensitivity={mandownSensitivity}&fallingSeconds={fallingSeconds}&fallingSenstivity={fallingSenstivity}&access_token={access_token}");
         // As in saveAlarmSettings, the posted entity is an empty map; every value goes through
         // the URL.
         LinkedMultiValueMap value = new LinkedMultiValueMap();
         HttpEntity requestEntity = new HttpEntity(value);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("access_token", access_token);
         urlVariables.put("mandownSensitivity", mandownSensitivity);
         urlVariables.put("fallingSenstivity", fallingSenstivity);
         urlVariables.put("userId", userId);
         urlVariables.put("fallingSeconds", fallingSeconds);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * The only form POST here that also sets Content-Type explicitly, to multipart/form-data, so
    * the body is declared multipart even when every value in the map is a String.
    */
   public DefaultJsonResponse sendReport(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_document");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         // Overrides the choice the form converter would otherwise make between URL-encoded and
         // multipart output based on the map's values.
         httpHeaders.set("Content-Type", "multipart/form-data");
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST of the caller's form to event/type with the standard multipart Accept header, decoded
    * into DefaultJsonResponse.
    */
   public DefaultJsonResponse sendEventApi(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/type");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * One of the calls under the unauthorized/ prefix, along with checkEmail, checkActivationCode,
    * credentialsForgotten, the SMS calls, performPayment, performAddMembers and the two-argument
    * updateUserProfile. It posts the caller's form and decodes a RegistrationUserResponse.
    */
   public RegistrationUserResponse registerUser(MultiValueMap value) {
      RegistrationUserResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/user_register");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<RegistrationUserResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, RegistrationUserResponse.class);
         _result = (RegistrationUserResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts the caller's form to unauthorized/email_taken and decodes a CheckEmailJsonResponse; the
    * value to check has to be inside the map.
    */
   public CheckEmailJsonResponse checkEmail(MultiValueMap value) {
      CheckEmailJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/email_taken");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<CheckEmailJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CheckEmailJsonResponse.class);
         _result = (CheckEmailJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts to unauthorized/getCouponCode, so the method name and the path differ. The reply is
    * decoded into CheckCouponCodeJsonResponse.
    */
   public CheckCouponCodeJsonResponse checkActivationCode(MultiValueMap value) {
      CheckCouponCodeJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/getCouponCode");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<CheckCouponCodeJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CheckCouponCodeJsonResponse.class);
         _result = (CheckCouponCodeJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Form POST to unauthorized/credentials_forgotten, decoded into the generic response.
    */
   public DefaultJsonResponse credentialsForgotten(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/credentials_forgotten");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Overload selected by the leading userId. It posts to
    * unauthorized/user/{userId}/profile_update, while updateUserProfile(MultiValueMap) sends PUT
    * to user/profile. For example, userId "42" expands to unauthorized/user/42/profile_update.
    */
   public RegistrationUserResponse updateUserProfile(String userId, MultiValueMap value) {
      RegistrationUserResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/user/{userId}/profile_update");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("userId", userId);
         ResponseEntity<RegistrationUserResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, RegistrationUserResponse.class, urlVariables);
         _result = (RegistrationUserResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Form POST to user/addReview with the standard multipart Accept header.
    */
   public DefaultJsonResponse addReview(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/addReview");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);

         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Same per-user path shape as the two-argument updateUserProfile and performAddMembers: userId
    * is expanded into the path and the payment fields ride in the form body. The reply is decoded
    * into PaymentResponse.
    */
   public PaymentResponse performPayment(String userId, MultiValueMap value) {
      PaymentResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/user/{userId}/userRegisterPaymentStripe");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("userId", userId);
         ResponseEntity<PaymentResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, PaymentResponse.class, urlVariables);
         _result = (PaymentResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts to unauthorized/mobileNumber/sendVerificationSms. performSmsCodeValidation is a
    * separate call, and nothing in this class links the two, so any value from this reply that the
    * second call needs must be put into its form map by the caller.
    */
   public CheckPhoneJsonResponse performSendVerificationSms(MultiValueMap value) {
      CheckPhoneJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/mobileNumber/sendVerificationSms");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<CheckPhoneJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CheckPhoneJsonResponse.class);
         _result = (CheckPhoneJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts the caller's form to unauthorized/mobileNumber/verifyByCode and returns the generic
    * response.
    */
   public DefaultJsonResponse performSmsCodeValidation(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/mobileNumber/verifyByCode");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * userId goes into the path and the invite data into the form body, in the same (userId, map)
    * parameter order as performPayment.
    */
   public DefaultJsonResponse performAddMembers(String userId, MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("unauthorized/user/{userId}/userRegisterAddInviteUsers");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("userId", userId);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Form POST to user/password; the password fields come entirely from the caller's map.
    */
   public DefaultJsonResponse setPassword(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/password");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * The only method whose reply type is Gson's JsonObject rather than a dedicated response class,
    * so callers read fields by name from the tree; JsonObject.get returns null for an absent
    * member.
    */
   public JsonObject deviceState(MultiValueMap value) {
      JsonObject _result;
      try {
         String url = this.rootUrl.concat("event/deviceState");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<JsonObject> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, JsonObject.class);
         _result = (JsonObject)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Form POST to event/checkin/create, decoded into the generic response.
    */
   public DefaultJsonResponse checkin(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("event/checkin/create");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts to user/addDevice, a different path from the user/device collection that
    * getCreatedFlespiDevices reads and deleteFlespiDevice addresses.
    */
   public DefaultJsonResponse createdFlespiDevice(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/addDevice");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * POST to the bare event/sharedLocation path, decoded into CreateShareLocationEventResponse.
    * getSharedEvents and deleteShareLocationEvent append an id to this path.
    */
   public CreateShareLocationEventResponse shareLocation(MultiValueMap value) {
      CreateShareLocationEventResponse _result;
      try {
         String url = this.rootUrl.concat("event/sharedLocation");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<CreateShareLocationEventResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, CreateShareLocationEventResponse.class);
         _result = (CreateShareLocationEventResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Posts an empty map to user/deleteAccount. cancelAccountDeletion has the same shape against
    * user/deleteAccountCancel.
    */
   public DefaultJsonResponse requestAccountDeletion() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/deleteAccount");
         // A fresh empty LinkedMultiValueMap gives the POST an entity without fields rather than a
         // null entity.
         LinkedMultiValueMap value = new LinkedMultiValueMap();
         HttpEntity requestEntity = new HttpEntity(value);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Mirror of requestAccountDeletion, differing only in the path.
    */
   public DefaultJsonResponse cancelAccountDeletion() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/deleteAccountCancel");
         LinkedMultiValueMap value = new LinkedMultiValueMap();
         HttpEntity requestEntity = new HttpEntity(value);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * Takes the map first and the id second, the reverse of the (userId, map) order in
    * performPayment and performAddMembers, so positional callers must not swap them.
    */
   public DefaultJsonResponse updatePlace(MultiValueMap value, String id) {
      DefaultJsonResponse _result;
      try {
         // Same template as deletePlace: id "9" gives user_place/9.
         String url = this.rootUrl.concat("user_place/{id}");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("id", id);
         // Sent with PUT, unlike createPlace's POST to the bare path.
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.PUT, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * PUT to user_emergency_contact_group/{groupId}, with the same map-then-id parameter order as
    * updatePlace.
    */
   public DefaultJsonResponse updateGroup(MultiValueMap value, String groupId) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact_group/{groupId}");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         // The key must stay groupId to match the placeholder; deleteGroup uses the same name.
         urlVariables.put("groupId", groupId);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.PUT, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * PUT to user_emergency_contact/{contactId}; the form body carries the changed fields.
    */
   public DefaultJsonResponse updateContact(MultiValueMap value, String contactId) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact/{contactId}");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("contactId", contactId);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.PUT, requestEntity, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * PUT to user/mobile with no id in the path, so only the form body's contents shape the
    * request.
    */
   public DefaultJsonResponse updateMobile(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/mobile");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.PUT, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * PUT to user/profile, the path userProfile reads with GET. The reply is the generic response
    * rather than the RegistrationUserResponse of the other overload.
    */
   public DefaultJsonResponse updateUserProfile(MultiValueMap value) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/profile");
         HttpHeaders httpHeaders = new HttpHeaders();
         List acceptableMediaTypes = Collections.singletonList(MediaType.parseMediaType("multipart/form-data"));
         httpHeaders.setAccept(acceptableMediaTypes);
         HttpEntity requestEntity = new HttpEntity(value, httpHeaders);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.PUT, requestEntity, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * DELETE with no entity; only the id expanded into the path selects the place.
    */
   public DefaultJsonResponse deletePlace(String id) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_place/{id}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         urlVariables.put("id", id);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * DELETE on user_emergency_contact_group/{groupId} with no entity, the counterpart of
    * updateGroup.
    */
   public DefaultJsonResponse deleteGroup(String groupId) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact_group/{groupId}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         urlVariables.put("groupId", groupId);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * DELETE on user_emergency_contact/{contactId} with no entity, the counterpart of
    * updateContact.
    */
   public DefaultJsonResponse deleteEmergencyContact(String contactId) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user_emergency_contact/{contactId}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         urlVariables.put("contactId", contactId);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * DELETE on the avatar upload path with no id and no entity, so the path alone selects what is
    * removed.
    */
   public DefaultJsonResponse removeAvatar() {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("file_upload/user/avatar");

         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DefaultJsonResponse.class);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * The int id is autoboxed into the map and expanded as its decimal string, so 42 gives
    * user/device/42. Unlike the String-id delete methods, this one cannot receive null.
    */
   public DefaultJsonResponse deleteFlespiDevice(int id) {
      DefaultJsonResponse _result;
      try {
         String url = this.rootUrl.concat("user/device/{id}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();
         urlVariables.put("id", id);
         ResponseEntity<DefaultJsonResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DefaultJsonResponse.class, urlVariables);
         _result = (DefaultJsonResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }

   /**
    * DELETE on the same event/sharedLocation/{id} template that getSharedEvents reads with GET;
    * the reply is decoded into DeleteShareLocationEventResponse.
    */
   public DeleteShareLocationEventResponse deleteShareLocationEvent(String id) {
      DeleteShareLocationEventResponse _result;
      try {
         String url = this.rootUrl.concat("event/sharedLocation/{id}");
         HashMap<String, Object> urlVariables = new HashMap<String, Object>();

         urlVariables.put("id", id);
         ResponseEntity<DeleteShareLocationEventResponse> responseEntity = this.restTemplate.exchange(url, HttpMethod.DELETE, (HttpEntity)null, DeleteShareLocationEventResponse.class, urlVariables);
         _result = (DeleteShareLocationEventResponse)responseEntity.getBody();
      } catch (NestedRuntimeException e) {
         if(this.restErrorHandler == null) {
            throw e;
         }

         this.restErrorHandler.onRestClientExceptionThrown(e);
         return null;
      }

      return _result;
   }
}

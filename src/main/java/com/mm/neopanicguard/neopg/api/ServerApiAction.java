/*
 * Declares the app's calls to its own backend, one method per endpoint, mostly taking form fields
 * as a MultiValueMap and returning a typed response object. getRestTemplate exposes the underlying
 * template so that converters and interceptors such as the ones in this package can be attached,
 * and setRootUrl lets the base address be changed at run time. Extending RestClientErrorHandling
 * lets a RestErrorHandler such as ServerApiErrorHandler be installed. As GetDirectionsFromGoogle_
 * shows for that contract, a set handler turns a failed call into a null return. Callers should
 * therefore check results for null.
 */
package com.mm.neopanicguard.neopg.api;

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

import org.androidannotations.rest.spring.api.RestClientErrorHandling;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public interface ServerApiAction extends RestClientErrorHandling {

    CheckCouponCodeJsonResponse checkActivationCode(MultiValueMap map);

    CheckPhoneJsonResponse performSendVerificationSms(MultiValueMap form);

    DefaultJsonResponse performSmsCodeValidation(MultiValueMap form);

    DefaultJsonResponse setPassword(MultiValueMap form);

    CheckEmailJsonResponse checkEmail(MultiValueMap form);

    RegistrationUserResponse registerUser(MultiValueMap data);

    UserProfileResponse userProfile();

    /**
     * Returns the shared template, so an interceptor or converter added to it affects every method
     * in this interface.
     */
    RestTemplate getRestTemplate();

    FlespiConfigJsonResponse getFlespiDevices();

    FlespiDevicesJsonResponse getCreatedFlespiDevices();

    DefaultJsonResponse createdFlespiDevice(MultiValueMap form);

    /**
     * The device id is an int here, while contacts, places and groups are identified by String
     * ids.
     */
    DefaultJsonResponse deleteFlespiDevice(int idDevice);

    DangerZonesResponseJson getDangerZones();

    EmergencyContactsResponseJson getAllContacts();

    EmergencyGroupsResponseJson getAllGroups();

    DefaultJsonResponse createContact(MultiValueMap form);

    /**
     * Takes the form plus a separate contact id, which identifies the contact that the update is
     * aimed at.
     */
    DefaultJsonResponse updateContact(MultiValueMap form, String idContact);

    DefaultJsonResponse deleteEmergencyContact(String idContact);

    DefaultJsonResponse testAlert();

    DefaultJsonResponse checkin(MultiValueMap form);

    DefaultJsonResponse closeAlert();

    DefaultJsonResponse updatePlace(MultiValueMap form, String idPlace);

    CreatePlaceResponse createPlace(MultiValueMap data);

    DefaultJsonResponse deletePlace(String idPlace);

    DefaultJsonResponse credentialsForgotten(MultiValueMap recoverForm);

    CreateGroupJsonResponse createNewGroup(MultiValueMap data);

    DefaultJsonResponse updateGroup(MultiValueMap data, String idGroup);

    DefaultJsonResponse deleteGroup(String idGroup);

    MeetingJsonResponse createMeeting(MultiValueMap form);

    DefaultJsonResponse updateMeeting(MultiValueMap form);

    DefaultJsonResponse cancelMeeting();

    DefaultJsonResponse addReview(MultiValueMap form);

    DefaultJsonResponse performAddMembers(String idGroup, MultiValueMap form);

    DefaultJsonResponse sendReport(MultiValueMap data);

    PaymentResponse performPayment(String orderId, MultiValueMap data);

    /**
     * Returns a raw Gson JsonObject, not a typed response, so callers read its fields by name.
     */
    JsonObject deviceState(MultiValueMap data);

    SignalResponse getSignals();

    /**
     * The only method that takes a typed object body, EmergencyContactsSendJson, instead of a form
     * map.
     */
    DefaultJsonResponse deleteContactFromGroup(EmergencyContactsSendJson deleteRequest, String idGroup);

    /**
     * This overload takes a user id and returns a RegistrationUserResponse. The one below takes
     * only the form and returns a DefaultJsonResponse, so the choice of overload decides the
     * response type.
     */
    RegistrationUserResponse updateUserProfile(String userId, MultiValueMap data);

    DefaultJsonResponse updateUserProfile(MultiValueMap data);

    DefaultJsonResponse updateMobile(MultiValueMap data);

    /**
     * Document metadata is passed as separate String values, and the files travel in a
     * MultiValueMap of String to Object, which allows file parts alongside text.
     */
    DefaultJsonResponse uploadDocument(String docName, String docType,
                               String docNumber, String issueDate,
                               String expiryDate, String country,
                               String description, MultiValueMap<String, Object> files, String documentId);

    AvatarResponse uploadNewAvatar(MultiValueMap<String, Object> data);

    DefaultJsonResponse removeAvatar();

    DefaultJsonResponse requestAccountDeletion();

    DefaultJsonResponse cancelAccountDeletion();

    DefaultJsonResponse requestDownloadData();

    /**
     * Every setting, including the timeout and the enabled flag, is passed as a String, so callers
     * convert numbers and booleans before calling.
     */
    DefaultJsonResponse saveMandownSettings(String mandownEnabled,
                                            String mandownTimeout,
                                            String mandownSensitivity,
                                            String mandownMessage,
                                            String mandownContact);

    /**
     * As with the man-down settings, numeric values such as volume and duration are passed as
     * Strings.
     */
    DefaultJsonResponse saveAlarmSettings(String alarmEnabled,
                                          String alarmSound,
                                          String alarmVolume,
                                          String alarmDuration,
                                          String alarmCallTimeout,
                                          String alarmMessage,
                                          String alarmCode);

    DeleteShareLocationEventResponse deleteShareLocationEvent(String eventId);

    OrdersHistoryJsonResponse getOrdersHistory();

    ShareEventResponse getSharedEvents(String eventId);

    CreateShareLocationEventResponse shareLocation(MultiValueMap shareLocationForm);

    DefaultJsonResponse sendEventApi(MultiValueMap eventRequest);

    DefaultJsonResponse uploadVideoFile(MultiValueMap<String, Object> formData);

    /**
     * Changes the base address used by later calls on this client.
     */
    void setRootUrl(String rootUrl);
}

/*
 * Holds a vehicle's model, make, colour and registration plate and builds form fields from them.
 * The map always carries data[hash] and adds one af[...] entry for each field that is not the
 * empty string; sendData is a flag exposed both directly and through needSendData and
 * setNeedSendData.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class VehicleData {
  /**
   * The empty string marks a field as unset; multiValueMap omits such fields.
   */
  private String model = "";
  private String make = "";
  private String colour = "";
  private String registrationPlate = "";
  /**
   * Public field read and written by needSendData and setNeedSendData as well; nothing in this
   * class reads it.
   */
  public boolean sendData;

  public MultiValueMap<String, String> multiValueMap(String hash) {
      MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
      map.add("data[hash]", hash);

      // Example: model "Estate" with the other three empty yields data[hash] and af[Vehicle
      // Model]=Estate only.
      if (!model.equals("")) {
          map.add("af[Vehicle Model]", model);
      }

      if (!make.equals("")) {
          map.add("af[Vehicle Make]", make);
      }

      if (!colour.equals("")) {
          map.add("af[Vehicle Colour]", colour);
      }

      if (!registrationPlate.equals("")) {
          map.add("af[Vehicle Reg]", registrationPlate);
      }

      return map;
  }

  public String getModel() {
      return model;
  }

  public void setModel(String model)
  {
      this.model = model;
  }

  public String getMake() {
      return make;
  }

  public void setMake(String make)
  {
      this.make = make;
  }

  public String getColour() {
      return colour;
  }

  public void setColour(String colour)
  {
      this.colour = colour;
  }

  public String getRegistrationPlate() {
    return registrationPlate;
  }

  public void setRegistrationPlate(String regPlate)
  {
    this.registrationPlate = regPlate;
  }

  public boolean needSendData() {
      return sendData;
  }

  public void setNeedSendData(boolean needSendData)
  {
      this.sendData = needSendData;
  }

  @Override
  public String toString() {
      // Includes every field except sendData and the hash.
      return "VehicleData{" +
              "model='" + model + '\'' +
              ", make='" + make + '\'' +
              ", colour='" + colour + '\'' +
              ", registrationPlate='" + registrationPlate + '\'' +
              '}';
  }
}

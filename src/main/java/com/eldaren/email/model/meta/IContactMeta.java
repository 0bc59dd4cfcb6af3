/*
 * Declares get/set pairs for a contact: display name, two name parts, email address, company,
 * nickname and phone number, together with full and short pinyin forms of the name, display-name,
 * nickname and company fields. It also declares an Integer type, a Long utility value and three
 * Long timestamps.
 */
package com.eldaren.email.model.meta;

public interface IContactMeta extends IEntityMeta{

    public  Long getId();

    public  void setId(Long id);

    public  String getDisplayName();

    @HeaderEncoder
    public  void setDisplayName(String name);

    public  String getName();

    @HeaderEncoder
    public  void setName(String name);

    public  String getName2();

    @HeaderEncoder
    public  void setName2(String name2);

    public  String getEmailAddress();

    @HeaderEncoder
    public  void setEmailAddress(String emailAddress);

    public  String getCompany();

    @HeaderEncoder
    public  void setCompany(String company);

    public  String getNickName();

    @HeaderEncoder
    public  void setNickName(String nickName);

    public  String getPhoneNumber();

    @HeaderEncoder
    public  void setPhoneNumber(String phoneNumber);

    public  Integer getType();

    public  void setType(Integer type);

    public  Long getUtility();

    public  void setUtility(Long utility);

    /**
     * Several pinyin setters use parameter names (firstPinYin, lastPinYin, displayPinYin, company)
     * that differ from the property they set; the getter and setter names are what identify each
     * field.
     */
    public  String getNamePinYin();

    public  void setNamePinYin(String firstPinYin);

    public  String getName2PinYin();

    public  void setName2PinYin(String lastPinYin);

    public  String getNickNamePinYin();

    public  void setNickNamePinYin(String nickNamePinYin);

    public  String getDisplayNamePinYin();

    public  void setDisplayNamePinYin(String displayPinYin);

    /**
     * These accessors spell Pinyin, while the other pinyin accessors spell PinYin; implementations
     * must use the exact names given here.
     */
    public  String getCompanyPinyin();

    public  void setCompanyPinyin(String company);

    public  String getNamePinYinShort();

    public  void setNamePinYinShort(String firstPinYinShort);

    public  String getName2PinYinShort();

    public  void setName2PinYinShort(String lastPinYinShort);

    public  String getNickNamePinYinShort();

    public  void setNickNamePinYinShort(String nickNamePinYinShort);

    public  String getDisplayNamePinYinShort();

    public  void setDisplayNamePinYinShort(String displayNamePinYinShort);

    public  String getCompanyPinyinShort();

    public  void setCompanyPinyinShort(String companyShort);

    /**
     * The three timestamps are boxed Long values, and this interface fixes no unit or order among
     * them.
     */
    public  Long getTimeStampFrom();

    public  void setTimeStampFrom(Long timeStampFrom);

    public  Long getTimeStampTo();

    public  void setTimeStampTo(Long timeStampTo);

    public  Long getTimeStampSent();

    public  void setTimeStampSent(Long timeStampSent);
}

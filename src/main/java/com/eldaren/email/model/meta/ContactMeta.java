/*
 * Holds one contact record as mutable, nullable fields behind the IContactMeta interface and
 * forwards persistence to a contact repository. insert, update and delete each look up
 * MetaManager.getProvider().getContactRepository() at call time and pass this object, so the
 * object keeps no database handle of its own. copy builds a new instance through the full
 * constructor from every current field value, including id.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

public class ContactMeta implements IContactMeta {

	/**
	 * Every field is a reference or boxed type, so each can be null; the no-argument constructor
	 * leaves them all null, and callers fill them through setters.
	 */
	private Long id;
	private String emailAddress;
	private String name;
	private String namePinYin;
	private String namePinYinShort;
	private String name2;
	private String name2PinYin;
	private String name2PinYinShort;
	private String nickName;
	private String nickNamePinYin;
	private String nickNamePinYinShort;
    private String displayName;
    private String displayNamePinYin;
    private String displayNamePinYinShort;
	private String company;
	private String companyPinyin;
	private String companyPinyinShort;
	private String phoneNumber;
	/**
	 * The three timestamps are nullable Longs set independently; nothing in this class orders them
	 * or checks one against another.
	 */
	private Long timeStampFrom;
	private Long timeStampTo;
    private Long timeStampSent;
	/**
	 * type is stored as an Integer code whose values this class never interprets.
	 */
	private Integer type;
	private Long utility;

	public ContactMeta() {
		
	}
	
	/**
	 * Sets only id; every other field stays null until a setter runs.
	 */
	public ContactMeta(Long id) {
		this.id = id;
	}

	/**
	 * Parameters follow field order, and copy passes its arguments in exactly this order; since
	 * most are Strings, swapping two in either place would still compile and silently move values
	 * between fields.
	 */
	public ContactMeta(Long id, String emailAddress, String name, String namePinYin, String namePinYinShort,
			String name2, String name2PinYin, String name2PinYinShort, String nickName, String nickNamePinYin,
            String nickNamePinYinShort, String displayName, String displayNamePinYin,
            String displayNamePinYinShort, String company, String companyPinyin, String companyPinyinShort,
            String phoneNumber, Long timeStampFrom, Long timeStampTo, Long timeStampSent, Integer type,
            Long utility) {
		this.id = id;
		this.emailAddress = emailAddress;
		this.name = name;
		this.namePinYin = namePinYin;
		this.namePinYinShort = namePinYinShort;
		this.name2 = name2;
		this.name2PinYin = name2PinYin;
		this.name2PinYinShort = name2PinYinShort;
		this.nickName = nickName;
		this.nickNamePinYin = nickNamePinYin;
		this.nickNamePinYinShort = nickNamePinYinShort;
        this.displayName = displayName;
        this.displayNamePinYin = displayNamePinYin;
        this.displayNamePinYinShort = displayNamePinYinShort;
		this.company = company;
		this.companyPinyin = companyPinyin;
		this.companyPinyinShort = companyPinyinShort;
		this.phoneNumber = phoneNumber;
		this.timeStampFrom = timeStampFrom;
		this.timeStampTo = timeStampTo;
        this.timeStampSent = timeStampSent;
		this.type = type;
		this.utility = utility;
	}

	/**
	 * The accessors store and return values as given, with no validation, trimming or null checks,
	 * and nothing keeps the PinYin and PinYinShort fields in step with their base fields; each is
	 * set on its own.
	 */
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNamePinYin() {
		return namePinYin;
	}

	@Override
	public void setNamePinYin(String namePinYin) {
		this.namePinYin = namePinYin;
	}

	@Override
	public String getNamePinYinShort() {
		return namePinYinShort;
	}

	@Override
	public void setNamePinYinShort(String namePinYinShort) {
		this.namePinYinShort = namePinYinShort;
	}

	@Override
	public String getName2() {
		return name2;
	}

	@Override
	public void setName2(String name2) {
		this.name2 = name2;
	}

	@Override
	public String getName2PinYin() {
		return name2PinYin;
	}

	@Override
	public void setName2PinYin(String name2PinYin) {
		this.name2PinYin = name2PinYin;
	}

	@Override
	public String getName2PinYinShort() {
		return name2PinYinShort;
	}

	@Override
	public void setName2PinYinShort(String name2PinYinShort) {
		this.name2PinYinShort = name2PinYinShort;
	}

	@Override
	public String getNickName() {
		return nickName;
	}

	@Override
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	@Override
	public String getNickNamePinYin() {
		return nickNamePinYin;
	}

	@Override
	public void setNickNamePinYin(String nickNamePinYin) {
		this.nickNamePinYin = nickNamePinYin;
	}

	@Override
	public String getNickNamePinYinShort() {
		return nickNamePinYinShort;
	}

	@Override
	public void setNickNamePinYinShort(String nickNamePinYinShort) {
		this.nickNamePinYinShort = nickNamePinYinShort;
	}

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayNamePinYin() {
        return displayNamePinYin;
    }

    @Override
    public void setDisplayNamePinYin(String displayNamePinYin) {
        this.displayNamePinYin = displayNamePinYin;
    }

    @Override
    public String getDisplayNamePinYinShort() {
        return displayNamePinYinShort;
    }

    @Override
    public void setDisplayNamePinYinShort(String displayNamePinYinShort) {
        this.displayNamePinYinShort = displayNamePinYinShort;
    }

    @Override
    public String getCompany() {
		return company;
	}

	@Override
	public void setCompany(String company) {
		this.company = company;
	}

	@Override
	public String getCompanyPinyin() {
		return companyPinyin;
	}

	@Override
	public void setCompanyPinyin(String companyPinyin) {
		this.companyPinyin = companyPinyin;
	}

	@Override
	public String getCompanyPinyinShort() {
		return companyPinyinShort;
	}

	@Override
	public void setCompanyPinyinShort(String companyPinyinShort) {
		this.companyPinyinShort = companyPinyinShort;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public Long getTimeStampFrom() {
		return timeStampFrom;
	}

	@Override
	public void setTimeStampFrom(Long timeStampFrom) {
		this.timeStampFrom = timeStampFrom;
	}

	@Override
	public Long getTimeStampTo() {
		return timeStampTo;
	}

	@Override
	public void setTimeStampTo(Long timeStampTo) {
		this.timeStampTo = timeStampTo;
	}

    @Override
    public Long getTimeStampSent() {
        return timeStampSent;
    }

    @Override
    public void setTimeStampSent(Long timeStampSent) {
        this.timeStampSent = timeStampSent;
    }

    @Override
    public Integer getType() {
		return type;
	}

	@Override
	public void setType(Integer type) {
		this.type = type;
	}

	@Override
	public Long getUtility() {
		return utility;
	}

	@Override
	public void setUtility(Long utility) {
		this.utility = utility;
	}

	@Override
	public void insert() {
		// The repository is fetched through MetaManager on every call rather than held in a field,
		// so a provider must be available whenever insert runs.
		MetaManager.getProvider().getContactRepository().save(this);
	}

	@Override
	public void update() {
		// Hands this object as it is at call time to the repository's update, so setter changes
		// made beforehand are what it receives.
		MetaManager.getProvider().getContactRepository().update(this);
	}

	@Override
	public void delete() {
		// Uses the same provider lookup as insert and update, with this object as the argument.
		MetaManager.getProvider().getContactRepository().delete(this);
	}

	@Override
    public IEntityMeta copy() {
		// Strings and boxed numbers are immutable, so the copy can be changed through its setters
		// without affecting this object; it keeps the same id, so both objects carry one key.
		return new ContactMeta(id, emailAddress, name, namePinYin, namePinYinShort, name2, name2PinYin,
                name2PinYinShort, nickName, nickNamePinYin, nickNamePinYinShort, displayName, displayNamePinYin,
                displayNamePinYinShort, company, companyPinyin, companyPinyinShort, phoneNumber, timeStampFrom,
                timeStampTo, timeStampSent, type, utility);
	}
}

package com.ixnora.common;

/**
 * Result of a logic call: success flag, message code and related class, plus optionally an id, a
 * count or an object.
 */
public class LogicResponse {

    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    public static final boolean OK = true;
    /**
     * Readable aliases for the succeeded argument.
     */
    public static final boolean FAILED = false;
    // /////////////////////////////////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////////////////////////////////
    private boolean succeeded;
    private String messageCode;
    private Class objectClass;
    /**
     * Each constructor sets only its own subset of these three; the others stay null.
     */
    private Long objectId;
    private Integer objectCount;
    private Object object;
    // /////////////////////////////////////////////////////////////////////////
    // Construction
    // /////////////////////////////////////////////////////////////////////////

    // NON USED DEFAULT CONSTRUCTION
    private LogicResponse() {
    }

    /**
     * Creates a {@link LogicResponse} with Status.
     *
     * @param succeeded     true/false.
     * @param messageCode   in string format.
     * @param objectClass   the specified class object.
     */
    public LogicResponse(boolean succeeded, String messageCode, Class objectClass) {
        this.succeeded = succeeded;
        this.messageCode = messageCode;
        this.objectClass = objectClass;
    }

    public LogicResponse(boolean succeeded, String messageCode, Class objectClass, Object object) {
        this.succeeded = succeeded;
        this.messageCode = messageCode;
        this.objectClass = objectClass;
        this.object = object;
    }

    /**
     * Creates a {@link LogicResponse} with Status.
     *
     * @param succeeded     true/false.
     * @param messageCode   in string format.
     * @param objectClass   the specified class object.
     * @param id            of the specified class.
     */
    public LogicResponse(boolean succeeded, String messageCode, Class objectClass, Long id) {
        this.succeeded = succeeded;
        this.messageCode = messageCode;
        this.objectClass = objectClass;
        this.objectId = id;
    }

    /**
     * Creates a {@link LogicResponse} with Status.
     *
     * @param succeeded     true/false.
     * @param messageCode   in string format.
     * @param objectClass   usually the specified class object.
     * @param id            of the specified class
     * @param count         object count.
     */
    public LogicResponse(boolean succeeded, String messageCode, Class objectClass, Long id,
                         Integer count) {
        this.succeeded = succeeded;
        this.messageCode = messageCode;
        this.objectClass = objectClass;
        this.objectId = id;
        this.objectCount = count;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Accessors
    // /////////////////////////////////////////////////////////////////////////
    /**
     *
     * @return   {@code true} or {@code false}
     */
    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     *
     * @return   message code
     */
    public String getMessageCode() {
        return messageCode;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public Object getObject() {
        return object;
    }

    public Long getObjectId() {
        return objectId;
    }

    public Integer getObjectCount() {
        return objectCount;
    }

}

/*
 * Holds the protobuf file descriptor for an in-app purchase metadata schema, plus the message
 * descriptors and reflection accessor tables that message classes in this package use. A static
 * initializer parses the serialized descriptor and links it to the Timestamp well-known type. It
 * then looks up four top-level messages by index 0 to 3 and one nested message inside each, and
 * pairs every descriptor with an accessor table of camel-case field names. The JVM runs that block
 * before any field here or getDescriptor() can be read, so callers always see fully built values.
 */
package com.dorrevo.eventscatalog.catalog.libs.iap;

/**
 * Final with a private constructor, so it is never instantiated and exposes only static members.
 */
public final class InAppBaseProto {
  private InAppBaseProto() {}

  /**
   * The body is empty, so calling this leaves the given registry unchanged.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subclass of ExtensionRegistryLite. The cast makes overload resolution
   * pick the lite overload above; without it this call would select itself and recurse until the
   * stack overflows.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Like every descriptor and accessor-table field below, this is static final and assigned
   * exactly once in the static initializer. That block must therefore assign each one on every
   * path, or the class will not compile.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppBaseMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppBaseMetadata_fieldAccessorTable;
  /**
   * Descriptor of the key/value entry message backing the map field "Payload" of the first message
   * type.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppBaseMetadata_PayloadEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppBaseMetadata_PayloadEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppPurchaseMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_CustomParamsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppPurchaseMetadata_CustomParamsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppTransactionMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppTransactionMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppTransactionMetadata_ReceiptMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppTransactionMetadata_ReceiptMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppErrorMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppErrorMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_catalog_libs_iap_InAppErrorMetadata_UserInfoEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_libs_iap_InAppErrorMetadata_UserInfoEntry_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block. Because class initialization finishes
   * first, the result is non-null for any caller outside this class.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block. The lookups after that assignment
   * call getDescriptor(), so the build step must stay first or they would read null.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized FileDescriptorProto for catalog/libs/iap/in_app_base.proto.
    String[] descriptorData = {
      "\n\"catalog/libs/iap/in_app_base.proto\022\020c" +
      "atalog.libs.iap\032\037google/protobuf/timesta" +
      "mp.proto\"\312\001\n\021InAppBaseMetadata\022\021\n\tvendo" +
      "r_id\030\001 \001(\t\022\017\n\007country\030\002 \001(\t\022\020\n\010currency\030" +
      "\003 \001(\t\022A\n\007payload\030\004 \003(\0132" +
      "0.catalog.libs.iap.InAppBaseMetadata.PayloadEntry\022\014\n\004step\030\005 \001(\005\032.\n\014PayloadEntry\022\013\n\003ke" +
      "y\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\346\001\n\025InAppPurch" +
      "aseMetadata\022\022\n\nproduct_id\030\001 \001(\t\022\020\n\boffer" +
      "_id\030\002 \001(\t\022\016\n\006source\030\003 \001(\t\022\020\n\010quantity\030\004 \001" +
      "(\003\022P\n\rcustom_params\030\005 \003(\01329.catalog.lib" +
      "s.iap.InAppPurchaseMetadata.CustomParams" +
      "Entry\0323\n\021CustomParamsEntry\022\013\n\003key\030\001 \001(\t\022" +
      "\r\n\005value\030\002 \001(\t:\0028\001\"\273\006\n\030InAppTransactionM" +
      "etadata\022\026\n\016transaction_id\030\001 \001(\t\0229\n\025trans" +
      "action_date_time\030\002 \001(\0132\032.google.protobuf" +
      ".Timestamp\022V\n\021transaction_state\030\003 \001(\0162;." +
      "catalog.libs.iap.InAppTransactionMetadat" +
      "a.TransactionState\022\037\n\027original_transactio" +
      "n_id\030\004 \001(\t\022K\n\007receipt\030\005 \001(\0132:.catalog.li" +
      "bs.iap.InAppTransactionMetadata.ReceiptM" +
      "etadata\022L\n\014receipt_type\030\006 \001(\01626.catalog." +
      "libs.iap.InAppTransactionMetadata.Receipt" +
      "Type\022\r\n\005price\030\007 \001(\001\032\352\001\n\017ReceiptMetadata\022" +
      " \n\030cross_device_purchase_id\030\001 \001(\003\022?\n\033ori" +
      "ginal_purchase_date_time\030\002 \001(\0132\032.google." +
      "protobuf.Timestamp\0228\n\024expiration_date_ti" +
      "me\030\003 \001(\0132\032.google.protobuf.Timestamp\022:\n\026c" +
      "ancellation_date_time\030\004 \001(\0132\032.google.pro" +
      "tobuf.Timestamp\"x\n\020TransactionState\022\035\n\031T" +
      "RANSACTION_STATE_INVALID\020\000\022\016\n\nPURCHASING" +
      "\020\001\022\r\n\tPURCHASED\020\002\022\n\n\006FAILED\020\003\022\014\n\010RESTORE" +
      "D\020\004\022\014\n\010DEFERRED\020\005\"B\n\013ReceiptType\022\030\n\024REC" +
      "EIPT_TYPE_INVALID\020\000\022\013\n\007SANDBOX\020\001\022\014\n\010PURCH" +
      "ASE\020\002\"\257\001\n\022InAppErrorMetadata\022\r\n\005error\030\001 " +
      "\001(\t\022\022\n\nerror_code\030\002 \001(\003\022E\n\tuser_info\030\003 \003(" +
      "\01322.catalog.libs.iap.InAppErrorMetadata." +
      "UserInfoEntry\032/\n\rUserInfoEntry\022\013\n\003key\030\001 " +
      "\001(\t\022\r\n\005value\030\002 \001(\t:\0028\001B\255\001\n/com.topfreeg" +
      "ames.eventscatalog.catalog.libs.iapB\016InA" +
      "ppBaseProtoP\001ZOgit.vendorco.example/even" +
      "tscatalog/eventscatalog-proto/lang/go/ca" +
      "talog/libs/iap\242\002\003CLI\252\002\020Catalog.Libs.Iapb" +
      "\006proto3"
    };
    // The string pieces are concatenated and parsed as a serialized FileDescriptorProto, then
    // linked against the dependency array. That array has to list the imported files' descriptors
    // in the order the schema imports them; a mismatch makes building fail during class
    // initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    // getMessageTypes() lists top-level messages in schema declaration order, so index 0 is the
    // first one declared. Each later index (1, 2, 3) assumes that same ordering.
    internal_static_catalog_libs_iap_InAppBaseMetadata_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // These names are matched by reflection to the message class's accessors, for example
    // "VendorId" to getVendorId and setVendorId. They must follow the message's field order; a
    // wrong or misspelled name makes building the table fail.
    internal_static_catalog_libs_iap_InAppBaseMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppBaseMetadata_descriptor,
        new String[] { "VendorId", "Country", "Currency", "Payload", "Step", });
    // The first nested message, an entry type whose two fields, Key and Value, each hold one pair
    // of the map.
    internal_static_catalog_libs_iap_InAppBaseMetadata_PayloadEntry_descriptor =
      internal_static_catalog_libs_iap_InAppBaseMetadata_descriptor.getNestedTypes().get(0);
    internal_static_catalog_libs_iap_InAppBaseMetadata_PayloadEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppBaseMetadata_PayloadEntry_descriptor,
        new String[] { "Key", "Value", });
    // The second top-level message.
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Five accessor names; "CustomParams" refers to a map field whose entry type is looked up
    // next.
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppPurchaseMetadata_descriptor,
        new String[] { "ProductId", "OfferId", "Source", "Quantity", "CustomParams", });
    // Entry type for the CustomParams map, found as the first nested message of its parent.
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_CustomParamsEntry_descriptor =
      internal_static_catalog_libs_iap_InAppPurchaseMetadata_descriptor.getNestedTypes().get(0);
    internal_static_catalog_libs_iap_InAppPurchaseMetadata_CustomParamsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppPurchaseMetadata_CustomParamsEntry_descriptor,
        new String[] { "Key", "Value", });
    // The third top-level message.
    internal_static_catalog_libs_iap_InAppTransactionMetadata_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Seven accessor names. The two date-time fields use the Timestamp message from the imported
    // descriptor.
    internal_static_catalog_libs_iap_InAppTransactionMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppTransactionMetadata_descriptor,
        new String[] { "TransactionId", "TransactionDateTime", "TransactionState", "OriginalTransactionId", "Receipt", "ReceiptType", "Price", });
    // getNestedTypes() returns nested messages only, not nested enums, so index 0 here is
    // ReceiptMetadata even though this message also declares enums.
    internal_static_catalog_libs_iap_InAppTransactionMetadata_ReceiptMetadata_descriptor =
      internal_static_catalog_libs_iap_InAppTransactionMetadata_descriptor.getNestedTypes().get(0);
    // Four receipt field names; three of them are date-time fields.
    internal_static_catalog_libs_iap_InAppTransactionMetadata_ReceiptMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppTransactionMetadata_ReceiptMetadata_descriptor,
        new String[] { "CrossDevicePurchaseId", "OriginalPurchaseDateTime", "ExpirationDateTime", "CancellationDateTime", });
    // The fourth and last top-level message looked up here.
    internal_static_catalog_libs_iap_InAppErrorMetadata_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Three names; "UserInfo" is a map field whose entry descriptor is resolved next.
    internal_static_catalog_libs_iap_InAppErrorMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppErrorMetadata_descriptor,
        new String[] { "Error", "ErrorCode", "UserInfo", });
    // Entry type for the UserInfo map, the first nested message of the error metadata descriptor.
    internal_static_catalog_libs_iap_InAppErrorMetadata_UserInfoEntry_descriptor =
      internal_static_catalog_libs_iap_InAppErrorMetadata_descriptor.getNestedTypes().get(0);
    // As with the other map entries, "Key" and "Value" are the only accessor names.
    internal_static_catalog_libs_iap_InAppErrorMetadata_UserInfoEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_libs_iap_InAppErrorMetadata_UserInfoEntry_descriptor,
        new String[] { "Key", "Value", });
    // The return value is discarded. The call only makes sure the Timestamp descriptor class is
    // initialized by the time this block completes.
    com.google.protobuf.TimestampProto.getDescriptor();
  }
}

/*
 * Builds the protobuf file descriptor for a live-ops mission schema once, when the class loads,
 * and exposes per-message descriptors and reflection tables. The static block parses the
 * serialized descriptor strings into a FileDescriptor. It then picks the five top-level message
 * types by position and two nested entry types from inside them. Each descriptor is paired with a
 * FieldAccessorTable that lists the message's field names in declaration order. All of this runs
 * inside the static block, so the first access to any field or to getDescriptor performs the whole
 * setup before returning.
 */
package com.dorrevo.eventscatalog.catalog.liveops;

public final class LiveopsMissionCompletedProto {
	/**
	 * Cannot be instantiated; the class only carries static schema state.
	 */
	private LiveopsMissionCompletedProto() {
	}

	/**
	 * Adds nothing to the given registry.
	 */
	public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
	}

	/**
	 * The cast selects the lite overload above, so this also adds nothing. Without the cast,
	 * overload resolution would pick this same method and it would recurse without end.
	 */
	public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
		registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
	}

	/**
	 * Set once in the static block from index 0 of the file's message types. It is
	 * package-private, so other classes in this package can read it.
	 */
	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_LiveOpsMissionCompleted_descriptor;

	/**
	 * Reflection table for that message, naming its five fields in declaration order.
	 */
	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_LiveOpsMissionCompleted_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_LiveOpsMissionCompleted_MetadataEntry_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_LiveOpsMissionCompleted_MetadataEntry_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_EventInfo_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_EventInfo_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_EventInfo_AdditionalInfoEntry_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_EventInfo_AdditionalInfoEntry_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_Prize_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_Prize_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_MissionInfo_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_MissionInfo_fieldAccessorTable;

	static final com.google.protobuf.Descriptors.Descriptor internal_static_catalog_liveops_PlayerResults_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_catalog_liveops_PlayerResults_fieldAccessorTable;

	/**
	 * Returns the descriptor built in the static block. The block assigns it before anything else,
	 * so callers outside this class never see null.
	 */
	public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Not final, but written only by the static block below, before any read.
	 */
	private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

	static {
		// Serialized descriptor of liveops_mission_completed.proto
		String[] descriptorData = { "\n/catalog/liveops/liveops_mission_completed.proto\022\017"
				+ "catalog.liveops\"\327\002\n\027LiveOpsMissionComplet" + "ed\022.\n\nevent_info\030\001 \001(\0132\032.catalog.liveo"
				+ "ps.EventInfo\0226\n\016player_results\030\002 \003(\0132\036.c" + "atalog.liveops.PlayerResults\022%\n\005prize\030\003"
				+ " \003(\0132\026.catalog.liveops.Prize\0222\n\014mission"
				+ "_info\030\004 \003(\0132\034.catalog.liveops.MissionInf" + "o\022H\n\010metadata\030\005 \003(\01326.catalog.liveops.L"
				+ "iveOpsMissionCompleted.MetadataEntry\032/\n\r"
				+ "MetadataEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001("
				+ "\t:\0028\001\"\335\001\n\tEventInfo\022\014\n\004name\030\001 \001(\t\022\020\n\010ev" + "ent_id\030\002 \001(\t\022\030\n\020event_start_time\030\003 \001(\003\022"
				+ "\026\n\016event_end_time\030\004 \001(\003\022G\n\017additional_inf"
				+ "o\030\005 \003(\0132..catalog.liveops.EventInfo.Addi" + "tionalInfoEntry\0325\n\023AdditionalInfoEntry\022\013"
				+ "\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"?\n\005Prize\022\014"
				+ "\n\004kind\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\n\n\002id\030\003 \001(\t\022\016"
				+ "\n\006amount\030\004 \001(\003\"*\n\013MissionInfo\022\014\n\004name\030\001 "
				+ "\001(\t\022\r\n\005value\030\002 \001(\t\",\n\rPlayerResults\022\014\n\004n" + "ame\030\001 \001(\t\022\r\n\005value\030\002 \001(\tB\270\001\n.com.topfree"
				+ "games.eventscatalog.catalog.liveopsB\034Live" + "opsMissionCompletedProtoP\001ZNgit.acmecorp"
				+ ".example/eventscatalog/eventscatalog-proto" + "/lang/go/catalog/liveops\242\002\003CLX\252\002\017Catalog."
				+ "Liveopsb\006proto3" };
		// The empty dependency array means the parsed schema refers to no other descriptor files.
		// This must run before the getDescriptor calls below, which would otherwise return null.
		descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new com.google.protobuf.Descriptors.FileDescriptor[] {});
		// Index 0 follows message declaration order in the serialized schema. Reordering or
		// inserting messages there would shift every index used below and mismatch descriptors
		// with their tables.
		internal_static_catalog_liveops_LiveOpsMissionCompleted_descriptor = getDescriptor().getMessageTypes().get(0);
		// The names map by position to the message's fields; for example, "Metadata" is the fifth
		// field. The table uses them to find the matching accessor methods.
		internal_static_catalog_liveops_LiveOpsMissionCompleted_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_catalog_liveops_LiveOpsMissionCompleted_descriptor,
				new String[] { "EventInfo", "PlayerResults", "Prize", "MissionInfo", "Metadata", });
		// Nested type 0 of the first message is a two-field Key/Value entry. It is looked up from
		// the parent descriptor, not from the file's top-level list.
		internal_static_catalog_liveops_LiveOpsMissionCompleted_MetadataEntry_descriptor = internal_static_catalog_liveops_LiveOpsMissionCompleted_descriptor.getNestedTypes().get(0);
		internal_static_catalog_liveops_LiveOpsMissionCompleted_MetadataEntry_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_catalog_liveops_LiveOpsMissionCompleted_MetadataEntry_descriptor, new String[] { "Key", "Value", });
		// Second top-level message. Its own nested Key/Value entry is resolved right after, in the
		// same parent-first order.
		internal_static_catalog_liveops_EventInfo_descriptor = getDescriptor().getMessageTypes().get(1);
		internal_static_catalog_liveops_EventInfo_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_catalog_liveops_EventInfo_descriptor,
				new String[] { "Name", "EventId", "EventStartTime", "EventEndTime", "AdditionalInfo", });
		internal_static_catalog_liveops_EventInfo_AdditionalInfoEntry_descriptor = internal_static_catalog_liveops_EventInfo_descriptor.getNestedTypes().get(0);
		internal_static_catalog_liveops_EventInfo_AdditionalInfoEntry_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_catalog_liveops_EventInfo_AdditionalInfoEntry_descriptor, new String[] { "Key", "Value", });
		// Index 2; its table lists four fields, Kind through Amount.
		internal_static_catalog_liveops_Prize_descriptor = getDescriptor().getMessageTypes().get(2);
		internal_static_catalog_liveops_Prize_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_catalog_liveops_Prize_descriptor,
				new String[] { "Kind", "Name", "Id", "Amount", });
		// Indices 3 and 4 both hold two-field Name/Value messages, so only their position tells
		// them apart here.
		internal_static_catalog_liveops_MissionInfo_descriptor = getDescriptor().getMessageTypes().get(3);
		internal_static_catalog_liveops_MissionInfo_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_catalog_liveops_MissionInfo_descriptor,
				new String[] { "Name", "Value", });
		// Last top-level message. After this table is built, every descriptor and table field in
		// the class has been assigned.
		internal_static_catalog_liveops_PlayerResults_descriptor = getDescriptor().getMessageTypes().get(4);
		internal_static_catalog_liveops_PlayerResults_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_catalog_liveops_PlayerResults_descriptor, new String[] { "Name", "Value", });
	}
}

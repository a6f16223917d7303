/*
 * Maps GaldrSessionRepository and GaldrFileRepository onto GaldrChatRepositoryImpl and
 * GaldrNetworkDataSourceImpl.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.message.galdr.GaldrChatRepositoryImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrFileRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSourceImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrSessionRepository;

import dagger.Binds;

@dagger.Module
// Binds implementations to the abstract types they provide.
public interface MessageBindingsModule {
	/**
	 * The scope makes the component keep one instance per binding, which DaggerSdkComponent does
	 * with DoubleCheck.
	 */
	@SdkScope
	@Binds
	GaldrSessionRepository bindGaldrMessageService(GaldrChatRepositoryImpl impl);

	@SdkScope
	@Binds
	GaldrFileRepository bindGaldrMessageFacade(GaldrNetworkDataSourceImpl impl);
}
